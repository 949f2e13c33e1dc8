#!/usr/bin/env python3
"""One-off generator of the shell's placeholder resources (run from the project root):
sprites.bin (SpriteDrawer's sprite table), img<n>.png (blank one-colour images, or a one-colour
frame with a clear middle for an image drawn over what the code draws) and the three
silent MIDI tracks. Format of sprites.bin, big-endian shorts: image count, sprite count, then per
sprite id 0..count-1: image index (-1 = none), x, y, width, height of its region in the image."""
import struct, zlib, os

OUT = 'src/main/resources'

# image index -> (width, height, colour, frame border in px, 0 for a filled image)
images = {}
sprites = {}  # sprite id -> (image, x, y, w, h)

def image(index, w, h, rgb, border=0):
    images[index] = (w, h, rgb, border)

def sprite(sid, img, x, y, w, h):
    sprites[sid] = (img, x, y, w, h)

def single(sid, img, w, h, rgb):
    image(img, w, h, rgb)
    sprite(sid, img, 0, 0, w, h)

# intro (set {13, 14, 69}): logo 126 wide (DerbyScreen.imageWidth), two centred pages
single(154, 13, 126, 68, 0x3060A0)
single(155, 14, 120, 60, 0x306030)
single(364, 69, 120, 60, 0x603030)
# menu set
single(328, 77, 200, 60, 0x804020)          # title, centred by its image width
single(392, 70, 240, 174, 0x202840)         # panel from a quarter to three quarters of the height
single(327, 61, 9, 9, 0xC0A030)             # border strip, tiled every 9 px
image(12, 32, 16, 0xE0E0E0)                 # tier arrows 388 / 389
sprite(388, 12, 0, 0, 16, 16)
sprite(389, 12, 16, 0, 16, 16)
single(404, 81, 240, 353, 0x182030)         # car screen / shop background, drawn at y -5 and 0
image(54, 24, 10, 0x204020)                 # stat cells 356 empty / 357 full (on image 11), cellW 13
sprite(356, 54, 0, 0, 12, 10)
sprite(357, 11, 0, 0, 12, 10)
single(365, 51, 24, 24, 0x909090)           # lock over a car or track
for sid, img, rgb in ((353, 85, 0x305070), (359, 84, 0x507030), (360, 86, 0x703050),
                      (354, 87, 0x307070), (361, 88, 0x707030), (379, 103, 0x503070)):
    single(sid, img, 240, 130, rgb)         # track pictures, picture area (h>>2)+(h>>3)
single(510, 50, 12, 12, 0xA0A0A0)           # lock mark in the level list
single(355, 53, 100, 16, 0x806040)          # garage points label
image(63, 105, 16, 0x404040, 2)             # points bar frame over the bar: image 63 width / 21 = 5 px per point
sprite(358, 63, 0, 0, 105, 16)
image(8, 100, 14, 0xF0F0F0)                 # digits 142..151, 10 px each
for d in range(10):
    sprite(142 + d, 8, d * 10, 0, 10, 14)
image(107, 240, 165, 0x283848)              # frame parts, drawn at y 0, x 0 / y 91, x 94 / y 65, y 230
sprite(405, 107, 0, 0, 240, 91)             # (the image is one colour, so the regions may overlap)
sprite(406, 107, 0, 0, 94, 139)
sprite(407, 107, 0, 0, 146, 165)
sprite(408, 107, 0, 0, 240, 118)
# arrows 390 / 391, image 15 is in every set (menu, promo, race)
image(15, 24, 12, 0xFFE040)
sprite(390, 15, 0, 0, 12, 12)
sprite(391, 15, 12, 0, 12, 12)
# promo slides (sets {72, 73, 74, 75, 15, 80} and {75, 15}); 377 is the static page
for sid, img, rgb in ((374, 72, 0x304060), (375, 73, 0x406030), (376, 74, 0x603040), (377, 75, 0x404040)):
    single(sid, img, 240, 300, rgb)
# race (sets {59, 15, 11, 56, 64, 65, 66, 67, 68, 62, 61} and {7, 11, 15, 55, 59, 76})
image(59, 64, 32, 0xC03020)                 # start light 329 off; 330 on is image 11, in both race sets
sprite(329, 59, 0, 0, 32, 32)
image(11, 32, 32, 0x40E040)                 # lit light 330 and full stat cell 357
sprite(330, 11, 0, 0, 32, 32)
single(350, 76, 64, 96, 0x806080)           # presenter
# images of the load sets that no sprite uses
for img in (7, 55, 56, 62, 64, 65, 66, 67, 68, 80):
    image(img, 8, 8, 0x000000)

def png(w, h, rgb, border):
    def chunk(kind, data):
        c = kind + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    def row(y):
        # palette index 1 (transparent) inside the border
        bits = [1 if border and border <= x < w - border and border <= y < h - border else 0 for x in range(w)]
        bits += [0] * (-w % 8)
        return bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))
    raw = b''.join(b'\x00' + row(y) for y in range(h))
    colour = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', colour + (b'\x00\x00\x00' if border else b''))
            + (chunk(b'tRNS', b'\xff\x00') if border else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))

image_count = max(images) + 1
sprite_count = max(sprites) + 1
table = struct.pack('>hh', image_count, sprite_count)
for sid in range(sprite_count):
    img, x, y, w, h = sprites.get(sid, (-1, 0, 0, 0, 0))
    if img >= 0:
        iw, ih = images[img][:2]
        assert x + w <= iw and y + h <= ih, sid
    table += struct.pack('>hhhhh', img, x, y, w, h)
with open(os.path.join(OUT, 'sprites.bin'), 'wb') as f:
    f.write(table)
for img, (w, h, rgb, border) in images.items():
    with open(os.path.join(OUT, 'img%d.png' % img), 'wb') as f:
        f.write(png(w, h, rgb, border))

# silent MIDI: format 0, one track, 96 ticks per quarter, a tempo event and the end of track
# after one 4/4 bar (2 s at 120 bpm)
track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
for name in ('ingame.mid', 'ppal.mid', 'explosion_1.mid'):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(midi)
