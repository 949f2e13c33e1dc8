package z.veldator.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.util.PWAdvancedKeyboard;
import z.veldator.j2me.util.PWPiFont;
import z.veldator.j2me.util.PWScreenToolbox;
import z.veldator.j2me.util.Utils;
import z.veldator.j2me.util.ZedAnimation;

public class MainCanvas extends Canvas implements Const {
    public MainCanvas(){
        screenMode(true);
        loadCommonResources();
    }
    
    public void screenMode( boolean setFullScreen ){
        super.setFullScreenMode( setFullScreen );
    }
    
    public static final int SLEEP_TIME = 5;
    public static final int GAP_PROCESS = 40;
    public static final int MAX_TIME_BETWEEN_FRAMES = 160;  // 6fps
    public static final int TIME_TO_ENTER_PAUSE_STATE = 5000;    // 5 segs

    public static final byte First_Valid_App_Value = 0;
    public static final byte    // App States
    APPSTATE_LOGOINTRO = 0,
    APPSTATE_SPLASH = 1,
    APPSTATE_MENU = 2,
    APPSTATE_PLAY = 3,
    APPSTATE_PAUSE_MENU = 4,
    //
    Last_Valid_App_Value = 4 ;

    public static byte appState = APPSTATE_LOGOINTRO;

    public static final String Font_GAMEFONT = "font.ajo";

    public static PWPiFont font;   //game main font

    // Texts
    public static final String LANG_GAME_TEXTFILE_NAME = "lang";

    // Texts
    public static String lang[];




    public final void loadCommonResources(){
        if ( font == null )
           font = new PWPiFont(PWScreenToolbox.get().getResource( Font_GAMEFONT ),0,0);
    }

    public static int  langId = -1;
    public final void loadAndChangeLanguage( int langSelected ,boolean saveData){
    langId = langSelected;
    lang =  loadLangData(LANG_GAME_TEXTFILE_NAME+Mid.PW_LANG_TEXTFILE_NAME_EXT[langId]+ ".dat");
    if( saveData )
        save();
    }


    public static final String[] loadLangData( String file ){
            String[] txt = null;
            byte[] content = null;
            try {
                content = PWScreenToolbox.get().getResource( file );
                Vector temp = new Vector();

                ByteArrayInputStream input = new ByteArrayInputStream( content );
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int actualByte = input.read();
                while( actualByte != -1 ) {
                    buffer.write( actualByte );
                    if ( actualByte == '\n' ) {
                        temp.addElement( new String( buffer.toByteArray(), "UTF-8").toUpperCase() );
                        buffer.reset();
                    }
                    actualByte = input.read();
                }
                if ( buffer.size() > 0 )
                    temp.addElement( new String( buffer.toByteArray(), "UTF-8").toUpperCase() );

                txt = new String[ temp.size() ];
                for ( int i = 0; i < temp.size(); i++ ) {
                    txt[ i ] = (String)temp.elementAt( i );
                    if( txt[ i ].endsWith( "\r\n" ) )
                        txt[ i ] = txt[ i ].substring( 0 , txt[ i ].length() - 2 );
                    txt[ i ] = Utils.replace( txt[ i ] , "^" , "\n" );

                }
            } catch (Exception e) {
                return null;
            }
            content = null;
            return txt;
    }

/******************************KEYBOARD*******************************************************/
public static PWAdvancedKeyboard keyboard = new PWAdvancedKeyboard( "A^B^C^D^E^F^G^H^I^J^K^L^M^N^O^P^Q^R^S^T^U^V^W^X^Y^Z" );



public void keyPressed( int keycode ){
            keyboard.keyPressed( keycode );
}

public void keyReleased( int key ){
            keyboard.keyReleased( key );
}

public final void processKeys(){
        if( keyboard == null )  
            return;
        while( keyboard.hasMoreKeys ) {
            char key = keyboard.nextChar();
            switch( keyboard.lastEvent ) {
                case 0 :    // key pressed
                    processKeyPressed( key );
                    keyboard.lastEvent = -100 ;
                    break;
                case 1 :    // key released
                    processKeyReleased( key );
                    keyboard.lastEvent = -100 ;
                    break;
                default:
                    break;
            }
        }

}


public void processKeyPressed(char key ) {
    switch ( appState ) {
        case APPSTATE_SPLASH:
            switch(key){
            case '\0':
            case '5':
            case '\u0002':
                endSplash();
                break;
            }
            break;
            
        case APPSTATE_MENU:
            processKeyPressedMenu( key );
            break;
        case APPSTATE_PLAY:
        sim.keyPress(key);
            break;
        case APPSTATE_PAUSE_MENU:
            processKeyPressedMenu( key );
            break;

    }
}

public void processKeyReleased(char key ) {
    switch ( appState ) {
        case APPSTATE_PLAY:
        sim.keyRelease(key);
            break;
    }
    
}

/******************** loading ****************************/


public static  int loadingBarStep = 0;
public static  int loadingBarTotalSteps = 0;
public static  int offsetY;
public static  boolean loading = false;
private int tipTxtId;
public static final int LOADINGBAR_BASE_HEIGHT = 1;
public void showLoadingBar () {
    if (loading){
        loadingBarStep ++;
        painting = true;
        getTime();
            repaint();
            serviceRepaintCanvas();
    }

}

public void paintLoading(Graphics g) {
   Utils.clearRegion(g, 0, 0, 320, 240, 0x000000);
    boolean showLoadingBar = true;
    if( menuState == MENU_SEL_MODE && appState == APPSTATE_MENU ){
        int x = 10;
        int y = font.fontHeight + 4;
        int h = 240 -font.fontHeight*2 - y;
        short[][] lineData = font.drawString( g, lang[tipTxtId] + Sim.gameTargetScore + lang[tipTxtId+1], x, y , 320 - x - x, h, 6 );
        y += (h - (lineData.length*font.fontHeight))/2 - font.fontHeight;
        font.drawString(g,lang[191],160,y,3);
        
         if( commonLevelResourcesLoaded && specificLevelResourcesLoaded){
             showLoadingBar = false;
             if( (processTime/500)%2 == 0 )
                font.drawString( g, lang[241] , 160,240-font.fontHeight,3 );           
         }
    }
    
    if(  showLoadingBar ){
        g.setColor( 0xCCCCCC );
        int y = 240-font.fontHeight;
        g.fillRect( 0, y, 320, LOADINGBAR_BASE_HEIGHT );
        g.setColor( 0x95ED03 );
        g.fillRect( 0, y, (loadingBarStep * 320 / loadingBarTotalSteps), LOADINGBAR_BASE_HEIGHT );
    }
}

//********** intro screen *********************/
public static final int LOGOINTRO_INIT = 0;
public static final int LOGOINTRO_ZED  = 1;
public static final int LOGOINTRO_PLAYX = 2;
public static final int LOGOINTRO_FINISHED = 3;
public static final int LOGOINTRO_TIME = 2000;
public static int logoState = LOGOINTRO_INIT;
public static long tLastStatusZed;

public static final String Image_SUFIX            = ".png";

public static final String Image_ZED               = "zed";
public static final String Image_PLAYX             = "playx";


public static Image imglogoZed;
public static Image imgloglPlayx;


public void loadLogoIntroResources(){
    loading = true;
    loadingBarTotalSteps  = 2;
    loadingBarStep = 0;
    showLoadingBar ();
    imglogoZed = PWScreenToolbox.get().getImage( Image_ZED +Image_SUFIX );
    showLoadingBar();
    imgloglPlayx = PWScreenToolbox.get().getImage( Image_PLAYX + Image_SUFIX );
    loading = false;
}

public final void unloadLogoIntroResources() {
    imglogoZed = null;
    imgloglPlayx = null;
    Utils.cleanMemory();
}


public void paintIntroLogo(Graphics g) {
    g.setColor(0);
    g.fillRect(0,0,320,240);
    switch (logoState) {
        case LOGOINTRO_ZED:
        g.drawImage(imglogoZed,160,120,3);
        break;

        case LOGOINTRO_PLAYX:
        g.drawImage(imgloglPlayx,160,120,3);
        break;
    }
}


public void changeLogoIntroStatus(int statusIncrement) {
    tLastStatusZed = processTime;
    logoState += statusIncrement;
}

public void processLogo() {
    switch (logoState) {
        case LOGOINTRO_INIT:
            loadLogoIntroResources();
            changeLogoIntroStatus(1);
            break;

        case LOGOINTRO_ZED:
        case LOGOINTRO_PLAYX:
              if(  ( processTime  - tLastStatusZed) >  LOGOINTRO_TIME ) {   // alternar logos                
                changeLogoIntroStatus(1);
            }
            break;

        case LOGOINTRO_FINISHED:
            {
                loading = true;
                loadingBarTotalSteps = 5;
                loadingBarStep = 0;
                showLoadingBar();

                unloadLogoIntroResources();
                
                showLoadingBar();
                loadMenuResources(true);
                load();
                if (langId!=-1){  //select a lang
                    loadAndChangeLanguage(langId,true);
                    startSplash();
                    goToMenu(MENU_MAIN);
                }else{ //first time of the game
                    langId = 0;
                    loadAndChangeLanguage(langId,true);
                    goToMenu(MENU_LANG);
                    appState = APPSTATE_MENU;
                }
                loading = false;

            }
            break;
    }


}

/*********************************** splash screen ****/
public static Image imgSplash = null;
public final static String PIF_Splash = "splash.png";
public final static int SPLASH_TIME = 3000;
public static long tSplash = 0;

private void loadSplashResources() {
    loading = true;
    loadingBarTotalSteps = 1;
    imgSplash = PWScreenToolbox.get().getImage(PIF_Splash);
    loading = false;
}

private void startSplash() {
    loadSplashResources();
    tSplash = processTime;
    appState = APPSTATE_SPLASH;
}

private void endSplash() {
    appState = APPSTATE_MENU;
    goToMenu(MENU_MAIN);
}

private final void paintSplash(Graphics g) {

    g.drawImage(imgSplash, 0, 0, Graphics.TOP | Graphics.LEFT);
    if( (processTime/500)%2 == 0 )
    font.drawString( g, lang[241] , 160,240-font.fontHeight*2,33 );
}


/* *********************  general menu functions ********************/

public static final byte
    MENU_MAIN = 0,
    MENU_LANG = 1,
    MENU_SOUND = 2,
    MENU_HELP = 3,
    MENU_ABOUT = 4,
    MENU_MORE_GAME = 5,
    MENU_OPTIONS =6,
    MENU_NEW_CONTINUE = 7,
    MENU_SEL_CAR = 8,
    MENU_SEL_COUNTRY = 9,
    MENU_SEL_MODE = 10,
    MENU_PAUSE =11,
    MENU_YES_NO = 12

;
public static byte menuState= MENU_MAIN;

public static Image imgMenuTitleTop;
public static Image imgMenuTitleBottom;
public static final String  PIF_MENU_TOP = "menutop.png";
public static final String  PIF_MENU_BOTTOM = "menudown.png";

private static boolean menuResourcesLoaded;


public  void loadMenuResources( boolean loadingStep ){
    if ( menuResourcesLoaded )  return;
    if(!loadingStep){
        loading = true;
        loadingBarTotalSteps = 4;
        loadingBarStep = 0;
    }
    showLoadingBar();
    if( imgSplash == null )
        imgSplash = PWScreenToolbox.get().getImage( PIF_Splash);
    showLoadingBar();
    imgMenuTitleTop = PWScreenToolbox.get().getImage( PIF_MENU_TOP );
    showLoadingBar();
    imgMenuTitleBottom = PWScreenToolbox.get().getImage( PIF_MENU_BOTTOM );
    
    menuResourcesLoaded = true;
    if(!loadingStep){
        loading = false;
    }
    
    Utils.cleanMemory();
    keyboard.removeAlEvents();
}

public final void unloadMenuResources( boolean forceUnload ){
    imgSplash = null;
    imgMenuTitleTop  = null;
    imgMenuTitleBottom    = null;
    if( menuResourcesLoaded )   {
        Utils.cleanMemory();
        menuResourcesLoaded = false;
    }
}

public static final short[] MENUS_EXIT_CONFIRM_MENU = { 203, 204 };

// menu state matching each entry of MENUS_MAIN_OPTIONS
public static final byte[] MENUS_MAIN_STATES = { MENU_SEL_CAR, -1, MENU_MORE_GAME, MENU_HELP, MENU_ABOUT ,MENU_YES_NO};
//
private short[] subMenuItems;             // ids of the entries
private byte backToMenu;
public static int menuSel = 0;
public static int menuPaintStart = 0;

private void goToMenu( byte menuId ) {
    int selId = 0;
    
    switch( menuId ) {
        case MENU_LANG:
            goToMenu( menuId, BUTTON_OK, -1, null, (byte) -1);
            break;
  
        case MENU_ABOUT:            
            int height = 240 -( font.fontHeight+font.lineSpacing )*2;
            aboutText =  lang[47].toUpperCase( ).toCharArray();
            aboutLineData =font.getLineData( aboutText , 316 );
            Utils.findAndReplace(aboutText,0,aboutText.length,"X.X.X",Mid.midletVersion);
            aboutViewFirstLine = 0;
            aboutViewLines = height/(font.fontHeight+font.lineSpacing );
            if ( aboutViewLines > aboutLineData.length )
                aboutViewLines = aboutLineData.length ;
            goToMenu( menuId, BUTTON_BACK, 3, null, MENU_MAIN );
            break;
            
        case MENU_HELP:
            height = 240 -( font.fontHeight+font.lineSpacing )*2;
            aboutText =  lang[48].toUpperCase( ).toCharArray();
            aboutLineData =font.getLineData( aboutText , 316 );
            aboutViewFirstLine = 0;
            aboutViewLines = height/(font.fontHeight+font.lineSpacing );
            if ( aboutViewLines > aboutLineData.length )
                aboutViewLines = aboutLineData.length ;
            goToMenu( menuId, BUTTON_BACK, 3, null, MENU_MAIN );
            break;

        case MENU_MORE_GAME:
            height = 240 -( font.fontHeight+font.lineSpacing )*2;
            aboutText =  lang[208].toUpperCase( ).toCharArray();
            aboutLineData =font.getLineData( aboutText , 316 );
            aboutViewFirstLine = 0;
            aboutViewLines = height/(font.fontHeight+font.lineSpacing );
            if ( aboutViewLines > aboutLineData.length )
                aboutViewLines = aboutLineData.length ;
            goToMenu( menuId, (byte) (BUTTON_OK | BUTTON_CANCEL), 3, null, MENU_MAIN );
            break;

        case MENU_MAIN: 
            subMenuItems = MENUS_MAIN_OPTIONS;
            byte[] subMenuStates = MENUS_MAIN_STATES;
            if( ! Mid.gmgmode.toUpperCase().equals("ON")){
                //no gmg mode. then remove more game menu item
                subMenuItems = new short[MENUS_MAIN_OPTIONS.length - 1];
                subMenuStates = new byte[MENUS_MAIN_STATES.length -1];
                int idx = 0;
                for( int i = 0 ; i < MENUS_MAIN_OPTIONS.length ; i++ ){
                    if( MENUS_MAIN_OPTIONS[i] == 4 ) continue;
                    subMenuStates[idx] = MENUS_MAIN_STATES[i];
                    subMenuItems[idx++] = MENUS_MAIN_OPTIONS[i];
                }
            }
            for( int i = 0 ; i < subMenuStates.length ; i++) {
                if( subMenuStates[i] == menuState ) {
                    selId = i;
                    break;
                }
            }
        
            goToMenu( menuId , BUTTON_OK, -1, subMenuItems , (byte) -1);
            menuSel = selId;
            break;
        case MENU_NEW_CONTINUE:
            goToMenu( menuId, (byte) (BUTTON_OK | BUTTON_CANCEL), 80, MENUS_NEW_CONTINUE, MENU_MAIN );
            break;
        case MENU_SEL_CAR:
            goToMenu( menuId, (byte) (BUTTON_OK | BUTTON_CANCEL), 77 , MENUS_SEL_CAR, MENU_MAIN );
            break;
        case MENU_SEL_COUNTRY:            
            goToMenu( menuId, (byte) (BUTTON_OK | BUTTON_CANCEL), 74 , MENUS_SEL_COUNTRY, MENU_SEL_CAR );
            break;
        case MENU_SEL_MODE:
            goToMenu( menuId, (byte) (BUTTON_OK | BUTTON_CANCEL), 245 , MENUS_SEL_MODE, MENU_SEL_COUNTRY );
            break;
         case MENU_PAUSE:
            goToMenu( menuId, BUTTON_OK, 169 , MENUS_PAUSE_MENU, (byte) -1 );
            break;
            
        default:
            System.out.println( "NOT DEFINED goto menu! id:" + menuId );
            break;
    }
}


private void goToMenu( byte menuId, byte midButtons, int titleId, short[] options, byte backMenuId ) {   
    menuState = menuId;
    buttons = midButtons;
    subMenuTitle = titleId;
    subMenuItems = options;
    backToMenu = backMenuId;
    menuSel = 0;
    menuPaintStart = 0;
}

public static final void paintMenuBackground(Graphics g) {
    Utils.clearRegion( g, 0, 0, 320, 240, 0x000000 );
    if(loading)return;
    if (menuState == MENU_MAIN){
        g.drawImage(imgSplash,0,0,0);
    }else  if (menuState != MENU_PAUSE && menuState != MENU_YES_NO && menuState != MENU_ABOUT && menuState != MENU_HELP && menuState != MENU_MORE_GAME  ){
        g.drawImage(imgMenuTitleTop,0,0,0);
        //bottom
        g.drawImage(imgMenuTitleBottom,0,240,36);
    }
}

private int getMeunAreaOffY(int itemNum ){
    int lineSpace = font.lineSpacing + font.fontHeight ;
    int areaH = itemNum * lineSpace - font.lineSpacing ;
    if( imgMenuTitleTop == null )
        return 30 + (240- 55 - areaH)/2;
    int topImgH = imgMenuTitleTop.getHeight();
    return topImgH + (240 - topImgH - imgMenuTitleBottom.getHeight()  - areaH)/2;
}

    /****************buttons********************************************************/

public static final byte
BUTTON_NONE = 0x00,
    BUTTON_OK = 1<<0,
    BUTTON_CANCEL = 1<<1,
    BUTTON_BACK = 1<<2,
    BUTTON_DELETE = 1<<3,
    BUTTON_YES = 1<<4,
    BUTTON_NO = 1<<5,
    BUTTON_EXIT=1<<6    ;


public static byte buttons = BUTTON_NONE;

public static boolean renderLeftButton;
public static boolean renderRightButton;

public static void paintButtons (Graphics g, int buttons) {
    g.setClip(0, 0, 320, 240);
    renderLeftButton = true;
    renderRightButton = true;
    if ((buttons & BUTTON_OK) == BUTTON_OK && renderLeftButton)
        font.drawString(g, lang[137], 0, 240, 36);
    if ((buttons & BUTTON_YES) == BUTTON_YES && renderLeftButton)
        font.drawString(g, lang[203], 0, 240, 36);        
    if ((buttons & BUTTON_NO) == BUTTON_NO && renderRightButton)
        font.drawString(g, lang[204], 320, 240, 40);
    if ((buttons & BUTTON_CANCEL) == BUTTON_CANCEL && renderRightButton)
        font.drawString(g, lang[205], 320, 240, 40);              
    if ((buttons & BUTTON_BACK) == BUTTON_BACK && renderRightButton)
        font.drawString(g, lang[138], 320, 240, 40);

}

private final void paintMenu(Graphics g) {
    paintMenuBackground( g );
    g.setClip( 0,0,320,240 );
    switch(menuState){
    case MENU_MAIN:
        paintMainMenu(g);
        break;
    case MENU_LANG:
        paintLangSel(g);
        break;
    case MENU_HELP:
            case MENU_ABOUT:
            case MENU_MORE_GAME:
        paintAbout(g);
        break;
    case MENU_SEL_MODE:
        paintSelModeMenu(g);
    case MENU_PAUSE:
    case MENU_SEL_CAR:
    case MENU_SEL_COUNTRY:
    case MENU_NEW_CONTINUE:
    case MENU_YES_NO:
        paintSubMenu(g);
        break;
        
    default:
        System.out.println("todo menu paint.menuState : " +menuState);
    }
    paintButtons( g , buttons );
}
private int subMenuTitle;
private void paintSubMenu(Graphics g) {

    font.drawString( g, lang[subMenuTitle], 1,font.fontHeight, 318,240, 17 );
    int itemNum = subMenuItems.length ;
    int lineSpace = font.lineSpacing + font.fontHeight ;
    int y = getMeunAreaOffY( itemNum ) + font.getFontHeight() / 2 ;
    for( int i = 0 ; i < itemNum ; i++ ) {        
        int width = font.drawString( g, lang[ subMenuItems[i] ], 160, y, 3 );
        if( i == menuSel ){
            if( isLocked() ){
                Utils.drawArrow2(g,160 - width/2 - 2,y,false,processTime);
                Utils.drawArrow2(g,160 + width/2 + 1,y,true,processTime);
            }else{
                Utils.drawArrow(g,160 - width/2 - 2,y,false,processTime);
                Utils.drawArrow(g,160 + width/2 + 1,y,true,processTime);
            }
        }
        y += lineSpace ;
    }
  
}
boolean isLocked(){
int lock = rsData[RS_IDX_LEVEL];    
switch( menuState ){
    case MENU_SEL_COUNTRY:
        return (lock/3) < menuSel;
        
    case MENU_SEL_MODE:
        return lock < Sim.getCountry()*3+menuSel;
    }
    return false;
}
public void processKeyPressedMenu(char key) {
        if ( loading) 
        {
            processKeyLoading( key );
            return;
        }
        switch( menuState ) {
        case MENU_MAIN:
            processKeyMain( key );
            break;
        case MENU_LANG:
            processKeyLangSel( key );
            break;
        case MENU_HELP:
            case MENU_ABOUT:
            case MENU_MORE_GAME:
            processKeyAbout( key );
            break;
        case MENU_SEL_CAR:
        case MENU_SEL_COUNTRY:
        case MENU_SEL_MODE:
        case MENU_PAUSE:
        case MENU_NEW_CONTINUE:
        case MENU_YES_NO: 
            processSubMenu(key);
            break;

        default:processSubMenu(key);
            System.out.println( "todo menu keypress. menuState : " + menuState );
            break;
        }
}

private void processSubMenu(char key) {
     switch( key ) {
        case '\u0001':
            if( backToMenu >= 0 )
                goToMenu( backToMenu );
            break;
            
        case '\0':
        case '5':
        case '\u0002':
        switch( menuState ){
            case MENU_NEW_CONTINUE:
                keyOKNewContinue();
                break;
            case MENU_SEL_CAR:
                keyOKSelCar();
                break;
            case MENU_SEL_COUNTRY:
                 keyOKSelCountry();
                break;
            case MENU_SEL_MODE:
                 keyOKSelMode();
                break;
            case MENU_PAUSE:
                 keyOKPause();
                break;  
                
           case MENU_YES_NO:
                     
                    keyOKYesNO();
                
                break;
            default:
                System.out.println("TODO in processSubMenu. menuState:"+menuState);
        }
            break;
            
         case '\u0005':
         case '2':
            menuSel--;
            if( menuSel < 0 )
                menuSel = 0;
            break;
            
         case '\u0006':
         case '8':
            menuSel++;
            if( menuSel >= subMenuItems.length )
                menuSel = subMenuItems.length - 1;
            break;
     }
     if( menuState == MENU_SEL_COUNTRY || menuState == MENU_SEL_MODE){
        if(isLocked()){
            buttons &= ~BUTTON_OK;
        } else {
            buttons |= BUTTON_OK;
        }
     }

}

 //***************** multi language menu *********************//

private void paintLangSel(Graphics g) {
    font.drawString( g, lang[85], 160, font.fontHeight, 17 );
     int itemNum = Mid.PW_LANG_LANGUAGE.length ;
    int y = getMeunAreaOffY( itemNum ) + font.getFontHeight() / 2 ;
    for( int i = 0 ; i < itemNum ; i++ ) {
        int width = font.drawString( g, Mid.PW_LANG_LANGUAGE[i], 160, y, 3 );
        if( langId == i ){
            Utils.drawArrow(g,160 - width/2 - 8,y,false,processTime);
            Utils.drawArrow(g,160 + width/2 + 8,y,true,processTime);
        }
        y += font.getFontHeight() + font.lineSpacing ;
    }

}

private void processKeyLangSel(char key) {
     switch(key) {
        case '\u0001':
        if( backToMenu != -1 ){
            langId = rsData[ RS_IDX_LANGUAGE ];
            goToMenu( backToMenu);            
            menuSel = 1;
        }
            break;
            
        case '\0':
        case '5':
        case '\u0002':
            loadAndChangeLanguage( langId,true );
            if (backToMenu != -1){
                 goToMenu( backToMenu);
                 menuSel = 1;
            }else{
                startSplash();
            }
            break;
           
         case '\u0005':
         case '2':
            langId --;
            if( langId < 0 )
                langId = 0;
            break;
            
         case '\u0006':
         case '8':
            langId ++;
            if(langId >= Mid.PW_LANG_IDS.length )
                langId = Mid.PW_LANG_IDS.length -1 ;
            break;
     }

}

 //***************** main menu *********************//

public static final short[] MENUS_MAIN_OPTIONS = { 0, 85, 4, 2, 3, 6 };

 private void paintMainMenu(Graphics g) {
     int titleIdx = menuSel;
     //draw info box
     g.setColor(0);
     int areaH = font.fontHeight * 2 ;
     int y = 240 - font.fontHeight*2 - areaH;
     g.fillRect(0,y,320,areaH);
     y += font.fontHeight;
     //draw item name
     font.drawString( g, lang[ subMenuItems[titleIdx] ], 160, y, 3 );
     if( titleIdx > 0 )
           Utils.drawArrow(g,6,y,true,processTime);
     if( titleIdx < subMenuItems.length -1)
           Utils.drawArrow(g,320-6,y,false,processTime);
}

private void processKeyMain(char key) {
     switch( key ) {
        case '\0':
        case '5':
        case '\u0002':
                int selItem = subMenuItems[ menuSel ];
                switch( selItem ) {
                case 85:  //change language
                    goToMenu( MENU_LANG,(byte) (BUTTON_OK | BUTTON_CANCEL),-1,null, MENU_MAIN );
                    break;
                case 2:
                    goToMenu( MENU_HELP );
                    break;
                case 3:
                    goToMenu( MENU_ABOUT );
                    break;
                case 4:
                    goToMenu( MENU_MORE_GAME );
                    break;
                case 0:
                    if( haveGameData() )
                        goToMenu( MENU_NEW_CONTINUE );
                    else
                        goToMenu( MENU_SEL_CAR );
                    break;
                case 6:  // exit confirmation
                    goToMenu( MENU_YES_NO,(byte) (BUTTON_OK | BUTTON_CANCEL),73,MENUS_EXIT_CONFIRM_MENU,MENU_MAIN);
                    break;

                default:
                    System.out.println(lang[selItem] +" not implement yet!" );
                }
                break;
        case '\u0003':
        case '4':
                menuSel--;
                if( menuSel < 0 )
                    menuSel = 0;
            break;
        case '\u0004':
        case '6':
            menuSel++;
            if( menuSel >= subMenuItems.length )
                menuSel = subMenuItems.length - 1;
            break;
    }
}
private void menuExit() {
}

public static final short[] MENUS_NEW_CONTINUE = { 35 ,  34 };
private  void keyOKNewContinue() {
    if( menuSel == 1 )
        goToMenu( MENU_YES_NO,(byte) (BUTTON_OK | BUTTON_CANCEL),72,MENUS_EXIT_CONFIRM_MENU,MENU_NEW_CONTINUE);
    else
        goToMenu( MENU_SEL_CAR );
}

public static final short[] MENUS_SEL_CAR = { 103, 104, 105, 106, 107 };
private  void keyOKSelCar() {
      Sim.setCarType( menuSel );
      goToMenu( MENU_SEL_COUNTRY );
}

public static final short[] MENUS_SEL_COUNTRY = { 109, 114, 115, 111, 113, 116 };
private  void keyOKSelCountry() {
    if( isLocked() ) return;
    Sim.setCountry( menuSel );
    goToMenu( MENU_SEL_MODE );
}


public static final short[] MENUS_SEL_MODE = { 127, 128, 129 };
private void paintSelModeMenu(Graphics g) {
    int y = imgMenuTitleTop.getHeight() + 2;
    font.drawString( g, lang[ 25 ] + getHighScore( Sim.getCountry(), menuSel ), 1, y, 20 );
    
    y = 240 - imgMenuTitleBottom.getHeight() - 1;
    font.drawString( g, lang[ 19 ] + Sim.TARGET_SCORE[Sim.getCountry()][ menuSel ], 320, y, 40 );
}
private  void keyOKSelMode() {
    if( isLocked() ) return;
    Sim.setMode( menuSel );
    if(Sim.getMode() == 2)
    tipTxtId = 192;
    else
    tipTxtId = Utils.getRandNumber(0,1) == 0 ? 196 : 194;
    startTheGame();
}

public static final short[]  MENUS_PAUSE_MENU = { 168, 261, 2, 246 };

private void keyOKPause() {
    switch( MENUS_PAUSE_MENU[menuSel] ){
        case 168:
            appState = APPSTATE_PLAY;
            break;
        case 2:
        {
            int height = 240 -( font.fontHeight+font.lineSpacing )*2;
            aboutText =  lang[48].toUpperCase( ).toCharArray();
            aboutLineData =font.getLineData( aboutText , 316 );
            aboutViewFirstLine = 0;
            aboutViewLines = height/(font.fontHeight+font.lineSpacing );
            if ( aboutViewLines > aboutLineData.length )
                aboutViewLines = aboutLineData.length ;
            goToMenu( MENU_HELP, BUTTON_BACK, 3, null, MENU_PAUSE );
        }
            break;
        case 246:
            goToMenu( MENU_YES_NO,(byte) (BUTTON_OK | BUTTON_CANCEL),247,MENUS_EXIT_CONFIRM_MENU,MENU_PAUSE);
            break;
        case 261:
            goToMenu( MENU_YES_NO,(byte) (BUTTON_OK | BUTTON_CANCEL),262,MENUS_EXIT_CONFIRM_MENU,MENU_PAUSE);
            break;            
    }
    Sim.startTime = processTime;
}

//about
private void paintAbout(Graphics g) {
      int y = (240 - (aboutViewLines * (font.fontHeight + font.lineSpacing)))/2;
      font.drawFastString( g, aboutText, aboutLineData, 2,y , 316, 17, aboutViewFirstLine, aboutViewLines );
    if ( aboutViewFirstLine != 0 ) {
        Utils.drawUpDownArrow( g, 156, 234, true, 0);
    }
    if ( aboutViewFirstLine + aboutViewLines < aboutLineData.length ) {
        Utils.drawUpDownArrow( g, 164, 234, false, 0);
    }
    
}

int aboutViewFirstLine;
int aboutViewLines;
char[] aboutText;
short[][] aboutLineData;
private void processKeyAbout(char key) {
     switch(key) {
        case '\u0001':
            goToMenu( backToMenu );
            break;
        case '\u0005':
        case '2':
            if( --aboutViewFirstLine < 0 )
                aboutViewFirstLine = 0;
            break;
        case '\u0006':
        case '8':
            if( ++aboutViewFirstLine > aboutLineData.length - aboutViewLines )
                aboutViewFirstLine = aboutLineData.length - aboutViewLines;
            break;
        case '\0':
        case '5':
        case '\u0002':
            if( menuState  == MENU_MORE_GAME){
                try{
                    platformRequest();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            break;

     }
}

    /******* sim ***********************/

public static final int TOTAL_CAR_TYPES = 5;
public static final String ANIM_CAR_NAME = "play";
public static ZedAnimation animPlayerCar;
public static ZedAnimation animEnemyCar;

public static Image imgRoad0;
public static Image imgRoad1;
public static Image imgRoadBg;
public static Image imgTree;

public static ZedAnimation animSpeedBg;
public static ZedAnimation anim321Go;

public static final int ANIM_ACTOR_CAN = 0;
public static final int ANIM_ACTOR_OIL = 1;
public static final int ANIM_ACTOR_FIRE = 2;
public static final int TOTAL_ACOTRS = 3;
public static ZedAnimation animActors[];
public static Sim sim;

private void keyOKYesNO() {
    if( MENUS_EXIT_CONFIRM_MENU[menuSel] == 203 )
        switch( backToMenu ){
            case MENU_MAIN:
                running = false;
                break;
            case MENU_NEW_CONTINUE:
                initGameData();
                goToMenu( MENU_MAIN );
                menuSel = 0;
                break;
            case MENU_PAUSE:
                if( subMenuTitle == 262){
                    sim.restartRace();
                    appState =  APPSTATE_PLAY;
                }else{
                    sim.setNextMenuState( MENU_MAIN );
                    sim.setGameState( 6 , processTime );
                    appState = APPSTATE_PLAY;
                }
                break;
        }
    else if( MENUS_EXIT_CONFIRM_MENU[menuSel] == 204 )
        goToMenu( backToMenu );
}

    private static boolean commonLevelResourcesLoaded;
    private static boolean specificLevelResourcesLoaded;

    private final void startTheGame(){
        launchGame();
    }

        private final void launchGame() {
            loading = true;
            unloadMenuResources( false );
            loadGameResources();
        resetGame();
    }
        void processKeyLoading( char key ) {
            if (    (key == '\u0002') ||
                    (key == '\0') ||
                    (key == '5'))
            {
                 appState = APPSTATE_PLAY;
                 sim.initSim();
                 loading = false;
            }
    
        }
        private void resetGame() {
        keyboard.removeAlEvents();
        enablePause = true;
    }
        
        public final void loadGameResources(){
            Utils.cleanMemory();
            loadingBarTotalSteps = 1+3+2+1+1+1+3;
            loadingBarStep = 0;
            showLoadingBar();
            loadCommonLevelResources();
            loadSpecificLevelResources();
            Utils.cleanMemory();
        }
        private final void loadCommonLevelResources(){
            if( ! commonLevelResourcesLoaded ) {
                animPlayerCar = new ZedAnimation( PWScreenToolbox.get().getResource( ANIM_CAR_NAME + Sim.getCarType() + ".ajo" ), 0, true );
                showLoadingBar();
                int enemyCarType = Utils.getRandNumber( 0, TOTAL_CAR_TYPES - 2 );
                if( enemyCarType >= Sim.getCarType() )  enemyCarType ++;
                animEnemyCar = new ZedAnimation( PWScreenToolbox.get().getResource( ANIM_CAR_NAME + enemyCarType + ".ajo" ), 0, true );
                showLoadingBar();
                
                imgRoad0 = PWScreenToolbox.get().getImage( "t0.png");
                showLoadingBar();
                imgRoad1 = PWScreenToolbox.get().getImage( "t1.png");
                showLoadingBar();

                imgRoadBg = PWScreenToolbox.get().getImage( "bg.png");
                animSpeedBg = new ZedAnimation( PWScreenToolbox.get().getResource( "speed.ajo" ), 0, true );
                showLoadingBar();

                anim321Go = new ZedAnimation( PWScreenToolbox.get().getResource( "number.ajo" ), 0, true );
                
                sim = new Sim();
                
                showLoadingBar();
                
                commonLevelResourcesLoaded = true;
                Utils.cleanMemory();
            }
        }        
        private final void loadSpecificLevelResources(){
            if( ! specificLevelResourcesLoaded ) {
                animActors = new ZedAnimation[TOTAL_ACOTRS];
                animActors[ 0 ] = new ZedAnimation( PWScreenToolbox.get().getResource( "can.ajo" ), 0, true );
                showLoadingBar();
                animActors[ 1 ] = new ZedAnimation( PWScreenToolbox.get().getResource( "oil.ajo" ), 0, true );
                showLoadingBar();
                animActors[ 2 ] = new ZedAnimation( PWScreenToolbox.get().getResource( "fire.ajo" ), 0, true );
                showLoadingBar();

                imgTree = PWScreenToolbox.get().getImage( "tree" + ( Sim.getCountry() % 2 ) + ".png" );
                showLoadingBar();
                specificLevelResourcesLoaded = true;
            }            
        }

        public static void unloadGameResources( boolean forceUnload ) {
            unloadSpecificLevelResources( forceUnload );
            unloadCommonLevelResources( forceUnload );
            Utils.cleanMemory();
        }
    private static final void unloadSpecificLevelResources( boolean forceUnload ){
        if( specificLevelResourcesLoaded ) {
            Sim.freeBackBuffer();
            for( int i = 0 ; i < TOTAL_ACOTRS; i++ )
                animActors[ i ] = null;
            animActors = null;
            imgTree = null;
            Utils.cleanMemory();
            specificLevelResourcesLoaded = false;
        }        
    }
    private static final void unloadCommonLevelResources( boolean forceUnload ){
        if( commonLevelResourcesLoaded ) {
            animPlayerCar = null;
            animEnemyCar = null;
            imgRoad0 = null;
            imgRoad1 = null;
            imgRoadBg = null;
            sim = null;           
            Utils.cleanMemory();
            commonLevelResourcesLoaded = false;
        }
    }

    /******************* record store********************/
public static final int RS_IDX_LANGUAGE = 0;
// highest unlocked race (country * 3 + mode)
public static final int RS_IDX_LEVEL = 1;
public static final int RS_IDX_HS = RS_IDX_LEVEL+1;
public static final int RS_IDX_HS_LENGTH = MENUS_SEL_COUNTRY.length * 3  * 3;  // country * mode * length(score[3])
public static final int RS_LENGTH = RS_IDX_HS + RS_IDX_HS_LENGTH;

static byte[] rsData = new byte[ RS_LENGTH ];
public static boolean enablePause;
public static final String RS_NAME = "CarCrash";

public static void save() {
    rsData[ RS_IDX_LANGUAGE ] = ( byte )langId;
    Mid.store( RS_NAME, rsData );
}

public static boolean load() {
    DataInputStream dis = Mid.load( RS_NAME );
    if ( dis != null ) {
        try {
            dis.read( rsData, 0, rsData.length );
            langId = rsData[ RS_IDX_LANGUAGE ];
            return true;
        } catch ( IOException ex ) {
            initRS();
        }
       return false;
    }

    initRS();
    return false;
}
public static int getHighScore( int country, int mode ) {
    int startIdx =  RS_IDX_HS + country * 3*3 + mode*3;
    return ((rsData[ startIdx++ ] & 0xFF ) << 16 ) + ((rsData[ startIdx++ ] & 0xFF ) << 8 ) + (rsData[ startIdx++ ] & 0xFF );
}

public static void setHighScore( int country, int mode, int score ) {
    int startIdx =  RS_IDX_HS + country * 3*3 + mode*3; 
    rsData[ startIdx++ ] = (byte) ( ( score & 0xFF0000 ) >> 16 );
    rsData[ startIdx++ ] = (byte) ( ( score & 0x00FF00 ) >> 8 );
    rsData[ startIdx++ ] = (byte) ( ( score & 0x0000FF )      );
}

public static void initRS() {
    
    langId = -1;
    rsData[ RS_IDX_LANGUAGE ] = ( byte )langId;
    for( int i = 1 ; i < rsData.length ; i++ )
    rsData[ i ] = 0x0;
    
    save();
}

public static void initGameData() {
    for( int i = 1 ; i < rsData.length ; i++ )
    rsData[ i ] = 0x0;
    
    save();
}
public static boolean haveGameData( ) {
    return rsData[ RS_IDX_LEVEL ] > 0;
}

    public void pauseGame() {
        appState = APPSTATE_PAUSE_MENU;
            Sim.clearKey();
            goToMenu( MENU_PAUSE );
    }
    public void showNotify() {
        if (!loading){
            keyboard.removeAlEvents();
            if ( appState == APPSTATE_PLAY && sim != null ){
                pauseGame();
            }
        }
    }

    public void hideNotify() {
        if (!loading){
            keyboard.removeAlEvents();
        if ( appState == APPSTATE_PLAY && sim != null ){
                pauseGame();
            }
        }
    }

public void paint( javax.microedition.lcdui.Graphics g ) {
    if ( !running ) {
        Utils.clearRegion( g, 0, 0, 320, 240, 0xFF000000 );
        painting = false;
        return;
    }

    if ( loading ) {
        paintLoading( g );
        if (  loadingBarStep >= loadingBarTotalSteps ) loading = false;
        painting = false;
        return;
    }
    switch ( appState ) {
    case APPSTATE_LOGOINTRO:
        paintIntroLogo(g);
        break;
        
    case APPSTATE_SPLASH:
        paintSplash( g );
        break;
        
    case APPSTATE_MENU:
        paintMenu(g);
        break;
        
    case APPSTATE_PLAY:
        sim.paint( g );
        break;
        
    case APPSTATE_PAUSE_MENU:
        paintMenu( g );
        break;

    }
    painting = false;
    
}
public static long processTime = 0;



public void process() {
    processTime += GAP_PROCESS;
    processKeys();

    switch ( appState ) {
    case APPSTATE_LOGOINTRO:
        processLogo();
        break;
    case APPSTATE_SPLASH:
            if( processTime - tSplash  > SPLASH_TIME ){
            endSplash();  
        }
        break;
    case APPSTATE_MENU:
        break;

        
    case APPSTATE_PLAY:
        boolean isPlaying = sim.process( processTime );
        if( ! isPlaying ){
        byte nextMenuState = sim.getNextMenuState();
        loading = true;
        loadingBarTotalSteps = 1+3+1+1+1;
        loadingBarStep = 0;
        showLoadingBar();
            int nextSelItem = 0;
            boolean notLastUnlockRace = Sim.getCountry()*3 + Sim.getMode()+1 ==  rsData[ RS_IDX_LEVEL ];
            if( nextMenuState == MENU_SEL_COUNTRY ){
                if( sim.isUnlock() ){
                    nextSelItem = rsData[ RS_IDX_LEVEL ]/3;
                }else
                    nextSelItem = Sim.getCountry();
            }else if( nextMenuState == MENU_SEL_MODE ){
                if( sim.isUnlock() ){
                    nextSelItem = rsData[ RS_IDX_LEVEL ] % 3;
                }else
                    nextSelItem = Sim.getMode();
            }
        unloadGameResources(false);
        showLoadingBar();
        loadMenuResources(true);
            showLoadingBar();
        appState = APPSTATE_MENU;
        loading = false;
        goToMenu( nextMenuState );
            menuSel = nextSelItem;
        }
            
        break;

    case APPSTATE_PAUSE_MENU:

        break;
    }
}


public static boolean running = false;

public static  boolean paint = false;

public static long timeInitSound = 0;
public static long timeStatistics = 0;
public static long lastTime ;
public static int timeAccum ;

public static byte alarmState;
public static final byte ALARM_OFF                      = -1;
public static final byte ALARM_WARNING                  = 0;
public static final byte ALARM_ON                       = 1;

public static final int ALARM_ON_ANIM_ID                =  2;
public static final int ALARM_OFF_FRAME_ID              =  0;

public static boolean   alarmRenderAnim                 =  true;

public static boolean enemiesSearching = false;
public static final int ALARM_DISCONNECT_TIME = 50;
public static final int ALARM_RECTANGLE_SIZE =  1;
public static final int ALARM_COLORS[] = {
	0xffffff00, 0xffff0000
};

public static boolean painting = false;

public static final byte SCROLL_UP = 0;
public static final byte SCROLL_DOWN = 1;
public static final byte SCROLL_NONE = 2;

public void serviceRepaintCanvas() {
  	  while (painting) {
  		  try {
	  		  Thread.sleep(10);
	  	  } catch (InterruptedException ex) {
	  		  ex.printStackTrace();
	  	  }
  	  }
}
public final void run() {
    keyboard.removeAlEvents();
    lastTime = System.currentTimeMillis();
    timeAccum = 0;
    running = true;

    while (running) {
        paint = false;

        // ---------- UPDATE MOVEMENTS ----------
        timeAccum += getTime();

        while (timeAccum >= GAP_PROCESS && running) {
            paint = true;

            process();

            timeAccum -= GAP_PROCESS;
        }    // END update

        // ---------- LCDUI OBJECTS UPDATE AND REPAINT ----------
        if (paint) {
             painting = true;
            repaint();
            serviceRepaintCanvas();
        }
        try {
            Thread.sleep(SLEEP_TIME);
        } catch (java.lang.InterruptedException ex) {
            ex.printStackTrace();
        }

    }   // END while

    exitApp();
}

private void exitApp() {
    keyboard.removeAlEvents();
    unloadGameResources( true );
    unloadMenuResources( true );
}

public static final long getTime() {
    long currentTime = System.currentTimeMillis();
    long ret = currentTime - lastTime;
    lastTime = currentTime;
    timeStatistics += ret;
    if (ret > TIME_TO_ENTER_PAUSE_STATE ){
        Mid.canvas.showNotify();
    }

    return ( ret < MAX_TIME_BETWEEN_FRAMES ? ret: MAX_TIME_BETWEEN_FRAMES);
}
final void platformRequest() throws Exception{
    Mid.midlet.platformRequest(Mid.gmgurl);
    running = false;
    Mid.midlet.destroyApp(true);
    Mid.midlet.notifyDestroyed();
}

public void pointerPressed(int x,int y){

}
public void pointerReleased(int x,int y){

}
public void pointerDragged(int x,int y){

}

}
