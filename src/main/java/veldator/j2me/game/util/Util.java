package veldator.j2me.game.util;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Util {
    private static Random random;
    public static int abs(final int i) {
        if (i > 0) return i;
        else return -i;
    }

    public static long abs(final long i) {
        if (i > 0) return i;
        else return -i;
    }

    public static final void collectGarbage() {
        System.gc();
        try {
            // Blocks the caller for 400 ms. An interrupt is printed and swallowed, and the method
            // returns early.
            Thread.sleep(400L);//garbage collection icin ek bir bekleme
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static final int randomInt(int min, int max) {
        // Inclusive on both ends, so max must be at least min. For example, min 3 and max 5 gives
        // a modulus of 3 and results 3 to 5. max equal to min - 1 makes the modulus zero and
        // throws.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static final void drawBlinkArrow(final Graphics g, int x, int y, final boolean bRight, final long tm) {
        /*yanip sonen sari bir ok cizilir, her 500 ms'de bir pixel kayar*/
        g.setColor(16776960);
        if (bRight) {//x'in sagina ok ciziliyor
            // Odd half-second periods shift the arrow one pixel. For example, tm 1700 gives 3, so
            // it shifts; tm 1200 gives 2, so it does not.
            if ((tm / 500L) % 2 == 1) x++;
            g.fillRect(x + 1, y, 1, 1);
            g.fillRect(x + 2, y - 1, 1, 3);//burada bir dikdortgen ciziliyor bu okun kendisi
            g.fillRect(x + 3, y - 2, 1, 5);
            g.fillRect(x + 4, y - 3, 1, 7);
        } else {//x'in soluna ok ciziliyor
            if ((tm / 500L) % 2 == 1) x--;
            g.fillRect(x - 2, y - 2, 1, 5);
            g.fillRect(x - 1, y - 1, 1, 3);//burada bir dikdortgen ciziliyor bu okun kendisi
            g.fillRect(x, y, 1, 1);
            g.fillRect(x - 3, y - 3, 1, 7);
        }
    }

    public static final void drawBlinkIcon(final Graphics g, int x, int y, final boolean bRight,
                                           final long tm) {
        /*ok seklinde degil sadece is kasaysini gostericektir*/
        g.setColor(16711680);//kirmizi olarak belirtildi yani kirmizi renk ile boyama yapilacak
        if (bRight) {//sag tarafa yonlnedirilmis is cantasi
            // The icon spans x+1 to x+5, so this offset places it at x to x+4, and the blink moves
            // it right.
            --x;
            if ((tm / 500L) % 2L == 1L) x++;
        } else {//ezer sol tarafa dogru yonlendirilmis is cantasi
            // This offset places the icon at x-4 to x, and the blink moves it left.
            x -= 5;
            if ((tm / 500L) % 2L == 1) --x;
        }
        g.fillRect(x + 2, y - 3, 3, 1);
        g.fillRect(x + 2, y - 2, 1, 1);//bu bir pixel demektir
        g.fillRect(x + 4, y - 2, 1, 1);//bu da bir pixel demektir
        g.fillRect(x + 1, y - 1, 5, 4);
    }

    public static final void drawBlinkArrowVertical(Graphics g, int x, int y, final boolean bDown,
                                                    final long tm) {
        /*sari renk ile boyanacak toplamda 4 adet dikdortgen cizilecek*/
        g.setColor(16776960);
        if (bDown) {
            if ((tm / 500L) % 2 == 1) y++;
            g.fillRect(x, y, 1, 1);
            g.fillRect(x - 1, y + 1, 3, 1);
            g.fillRect(x - 2, y + 2, 5, 1);
            g.fillRect(x - 3, y + 3, 7, 1);
        } else {
            if ((tm / 500L) % 2 == 1) y--;
            g.fillRect(x - 2, y, 5, 1);
            g.fillRect(x - 1, y + 1, 3, 1);
            g.fillRect(x, y + 2, 1, 1);
            g.fillRect(x - 3, y - 1, 7, 1);
        }
    }

    public static final void fillColoredRect(final Graphics g, int x1, int y1, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x1, y1, w, h);
    }

    public static final String replaceAll(String text, String target, String replacement) {
        if (text.length() == 0) return text;
        // An empty target would match at index 0 forever, so it returns unchanged instead.
        if (target.length() == 0) return text;//eger aranacak eleman yoksa
        final StringBuffer stringBuffer = new StringBuffer();
        while (true) {
            final int index = text.indexOf(target);//aranacak o eleman bu
            if (index == -1) break;
            if (index != 0) {
                // This is the same as substring(0, index). For example, "a.b" with "." and "-"
                // appends "a-" and then "b".
                String prefix = text.substring(0, index - target.length() + target.length());
                stringBuffer.append(prefix + replacement);
            } else {//ayni sekilde baslama indeksi 0 dan olmasi
                stringBuffer.append(replacement);
            }
            // Scanning resumes after the match, so inserted replacement text is never searched
            // again.
            text = text.substring(index + target.length());//birden fazla degistirilecek eleman varsi burasi islkiyecek ve bir sonraki eleman ile iliskilendirilecek
//yani index + target.length() ile bulunamsi ve sonrasiindaki bölüm yeni stringe atanacak yani devam edecek
        }
        stringBuffer.append(text);
        return stringBuffer.toString();
    }

    public static final void replaceChars(final char[] chars, int start, final int end, final String target, final String replacement) {
        // Equal lengths let the replacement overwrite in place. end is exclusive.
        if (target.length() != replacement.length()) return;
        scan:
        for (int i = start; i < end; i++) {
            /*ilk karakterin eslestigi her yerde kontrol edilir, eslesme olmazsa sonraki karaktere gecilir*/
            if (chars[i] == target.charAt(0)) {//ilk karakter eslesiyor mu
                for (int j = 1; j < target.length(); ++j) {//bu 1 den basliyor yani j degeri
                    if (i + j >= end) return;//aralik disina tasarsa direkt cikiyoruz
                    if (chars[i + j] != target.charAt(j)) {//ilk harfta dogru gidiyor sonra yanlis varan digerlerine bakılıyor
                        //boyle bir durum sözkonusu oldugu an sonraki karakterden aramaya devam edilecek
                        continue scan;
                    }
                }
                for (int k = 0; k < target.length(); k++) {
                    chars[i + k] = replacement.charAt(k);//tekrardan indeks 0 dan basliyor
                }
                return;
            }
        }
    }
    static{
        // Runs at class load, so random is set before randomInt can be called.
        random = new Random( System.currentTimeMillis());
    }
}
