package game.playw.j2me;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.util.Draw;
import game.playw.j2me.util.Fixed;
import z.veldator.j2me.util.Font;

public final class RaceScreen {
	private static int stage;
	private static int mode;
	private static int retries;
	private static int mark;
	public static long lastTime;
	public static final int[][] timeLimits = {{1000,2000,5000},{1000,2000,5000},{1000,2000,5000},{1000,2000,5000},{1000,2000,5000},{1000,2000,5000},};
	
	private byte state;
	public static Car[] cars;
	private int phase;
	private int outcome;
	private int elapsed;
	private static int score;
	private int rank;
	static int targetScore;
	
	private long phaseTime;
	boolean newRecord = false;
	String message = "";
	int countdownResult = 0;
	
	int cursor;
	int oldest;
	int newest;
	byte[] savedX = new byte[10];
	byte[] savedFuel = new byte[10];
	long lastSpawn;
	
	static final int laneOffsets[] = {200,220,200};
	int targetX;

	int targetY;
	int halfWidth;
	int halfHeight;
	int kind;
	boolean active;
	int step;
	int bounces;
	int facing;
	int animFrame;
	long eventTime;
	static int[] scratchPos = new int[2];
	static int[] scratchBox = new int[2];
	int treeX;
	int treeY;
	
	private static int cameraX;
	private static int cameraY;
	private static int focusX;
	private static int focusY;
	private static Image buffer;
	private static Graphics bufferGraphics;
	private int bufferWidth;
	private int bufferHeight;
	private byte bgTileW;
	private byte bgTileH;
	private int roadTileW;
	private int roadTileH;
	public static int roadWidth;
	public static int keyEvent = -1;
	public static int keyMask = 0;
	public static int lastKey = 0;

	
	public RaceScreen(){
		initLayout();
	}
	
	public final void start(){
		clearKeys();
		message = "";
		resetTrack();
		createCars(); 
		resetTree();
		lastTime = CarCrashCanvas.gameTime;
		enterPhase(0, lastTime);
	}
	
	public static int getStage() {
		return stage;
	}
	public static void setStage(int _stage) {
		stage = _stage;
	}

	public static int getMode() {
		return mode;
	}
	public static void setMode(int _mode) {
		mode = _mode;
		targetScore = timeLimits[stage][_mode];
		score = 0;
		retries = 0;
	}

	public static int getMark() {
		return mark;
	}
	public static void setMark(int _mark) {
		mark = _mark;
	}
	public final byte getState(){
		return state;
	}
	public final void setState(byte _state) {
		state = _state;
	}

	public final boolean update(long _gameTime){
		if(phase==6) {
			return false;
		}
		updatePhase(_gameTime);
		if(this.phase==2||this.phase==3) {
			for (int i=0;i<cars.length;i++) cars[i].updateControl(_gameTime);
			for (int i=0;i<cars.length;i++) cars[i].updateMotion(_gameTime);
			for (int i=0;i<cars.length;i++) cars[i].applyMotion();
			updateSegment(_gameTime);
		}
		if(this.phase==2){
			focusOn(cars[0]);
		}else{
			moveCamera(focusX, focusY, false);
		}
		lastKey = -1;
		return true;
	}

	public final void draw(Graphics g){
		// Background
		drawRoad(g);
		drawSegment(g);
		// Cars
		cars[0].draw(g, cameraY);
		for (int i=1;i<cars.length;i++) cars[i].draw(g, cameraY);
		// Scenery
		drawTree(g);
		// OSD
		drawOverlay(g);
	}

	private void drawOverlay(Graphics g) {
		int y,height;
		short[][] lines;
		switch (phase) {
		case 1:
			countdownResult = CarCrashCanvas.numberAtlas.draw(g, 0, CarCrashCanvas.gameTime-phaseTime, 160, 40, 0, false);
			return;
		case 2:
			drawHud(g);
			// Small arrow in the bottom-right corner
			g.setColor(0x000000);
			g.fillRect(313, 235, 5, 1);
			g.fillRect(314, 236, 3, 1);
			g.fillRect(315, 237, 1, 1);
			return;
		case 3:
			height = CarCrashCanvas.font.lineHeight * 4;
			y = 120 - height / 2;
			g.setColor(0x000000);
			g.fillRect(0, y, 320, height);
			String text = "";
			if(outcome==0) text = CarCrashCanvas.strings[235];
			else if(outcome==1) text = CarCrashCanvas.strings[236];
			else if(outcome==2) text = CarCrashCanvas.strings[189];
			else if(outcome==3) text = CarCrashCanvas.strings[186];
			else if(outcome==4) text = CarCrashCanvas.strings[237];
			CarCrashCanvas.font.drawText(g, text, 0, 0, 320, 240, 3);
			break;
		case 4:
			String name;
			name = (mode==2 || outcome==2) ? CarCrashCanvas.strings[187] : CarCrashCanvas.strings[186];
			lines = CarCrashCanvas.font.wrapLines(name.toCharArray(), 320);
			height = lines.length + 3 + (mode != 0 ? 3 : 0);
			height = CarCrashCanvas.font.lineHeight * (height + 2); 
			y = 120 - height / 2;
			g.setColor(0x000000);
			g.fillRect(0, y, 320, height);
			y += CarCrashCanvas.font.lineHeight;
			CarCrashCanvas.font.drawLines(g, name.toCharArray(), 0, y, 320, CarCrashCanvas.font.lineHeight*lines.length, 17, lines);
			y += CarCrashCanvas.font.lineHeight * (lines.length + 1);
			CarCrashCanvas.font.drawString(g, CarCrashCanvas.strings[188], 160, y, 17);
			y += CarCrashCanvas.font.lineHeight;
			CarCrashCanvas.font.drawString(g, ""+score, 160, y, 17);
			if(mode!=0) {
				y += CarCrashCanvas.font.lineHeight * 2;
				CarCrashCanvas.font.drawString(g, CarCrashCanvas.strings[190], 160, y, 17);
				y += CarCrashCanvas.font.lineHeight;
				CarCrashCanvas.font.drawString(g, ""+rank+"/"+cars.length, 160, y, 17);
			}
			break;
		case 5:
			lines = CarCrashCanvas.font.wrapLines(message.toCharArray(), 320);
			height = CarCrashCanvas.font.lineHeight * (lines.length + 2);
			y = 120 - height / 2;
			g.setColor(0x000000);
			g.fillRect(0, y, 320, height);
			CarCrashCanvas.font.drawLines(g, message.toCharArray(), 0, 0, 320, 240, 3, lines);
			break;
		default:
			return;
		}
		CarCrashCanvas.paintHints(g, 1);
	}
	
	private void drawHud(Graphics g) {
		// Obstacle
		int x = toScreenX(targetX);
		int y = targetY - cameraY;
		if(y<0) {
			if(elapsed/300%2==0) {
				CarCrashCanvas.font.drawString(g, "! ! !", x, 40, 17);
			}
		}
		// Speedometer
		CarCrashCanvas.speedAtlas.draw(g, 0, 0L, 280, 15, 0, false);
		int speed = cars[0].speed >> 7;
		if(speed>=2) speed += Draw.random(-2,2);
		CarCrashCanvas.font.drawChar(g, (char)('0'+(speed/100)), 285, 22);
		CarCrashCanvas.font.drawChar(g, (char)('0'+(speed/10%10)), 294, 22);
		CarCrashCanvas.font.drawChar(g, (char)('0'+(speed%10)), 303, 22);
		// Clock
		Font font = CarCrashCanvas.font;
		int time;
		boolean visible = true;
		if (mode == 2) time = elapsed / 1000;
		else {
			time = (60*1000-elapsed) / 1000; if(time<0) time = 0;
			if (time < 10) visible = (CarCrashCanvas.gameTime / 500 % 2 == 0);
		}
		int minutes = time/60;
		int seconds = time%60;
		if (visible) {
			y = 15 + font.lineHeight + font.lineHeight/2;
			font.drawChar(g, (char)('0'+seconds%10), 33, y);
			font.drawChar(g, (char)('0'+seconds/10), 26, y);
			font.drawChar(g, ':', 21, y);
			font.drawChar(g, (char)('0'+minutes%10), 13, y);
			font.drawChar(g, (char)('0'+minutes/10), 6, y);
		}
		// Score
		int offsetX,offsetY;
		y = 15 - (font.lineHeight>>1);
		font.drawNumber(g, score, 40, y, 24);
		// Ranking
		if(mode!=0){
			int sepa = font.charWidth('/');
			int wRank = font.charWidth((char)('0'+rank));
			offsetX = 160 - wRank - sepa/2;
			offsetY = 60 + (font.lineHeight>>1);
			offsetX += font.drawChar(g, (char)('0'+rank), offsetX, offsetY);
			offsetX += font.drawChar(g, '/', offsetX, offsetY);
			font.drawChar(g, (char)('0'+cars.length), offsetX, offsetY);
		}
	}
		
	public static void addScore(int augment) {
		score += augment;
	}
	
	public final void enterPhase(int phase,long _time) {
		this.phase = phase;
		phaseTime = _time;
		if(phase==0) {
			focusY = 32287;
			for (int i=0;i<cars.length;i++) cars[i].driveState = 0;
			countdownResult = 0;
		} else if(phase==2) {
			for (int i=0;i<cars.length;i++) cars[i].driveState = 1;
			oldest = 0;
			newest = -1;
			cursor = -1;
			elapsed = 0;
			lastSpawn = _time;
		} else if(phase==3 && outcome==0) {
			boolean newOne = score > CarCrashCanvas.getHighScore(stage, mode);
			if(newOne) {
				CarCrashCanvas.setHighScore(stage, mode, score);
				newRecord = true;
			}
			int entry = 3*stage + mode + 1;
			int full = 3 * (CarCrashCanvas.displayItems.length-1)+3;
			if(CarCrashCanvas.saveData[1] < entry) {
				if(entry == full) {
					message = CarCrashCanvas.strings[248];
					setState((byte) 4);
				} else if(entry%3 == 0) {
					message = CarCrashCanvas.strings[20];
					message += "\n";
					message += CarCrashCanvas.strings[127 + (mode+1)%3];
					message += "\n\n";
					message += CarCrashCanvas.strings[28];
					message += "\n";
					message += CarCrashCanvas.strings[CarCrashCanvas.displayItems[entry/3]];
					setState((byte) 9);
				} else {
					message = CarCrashCanvas.strings[20];
					message += "\n";
					message += CarCrashCanvas.strings[127 + (mode+1)%3];
					setState((byte) 10);
				}
				CarCrashCanvas.saveData[1] = (byte) entry;
				newRecord = true;
			} else {
				if(entry==full) setState((byte) 4);
				if(newOne) message = CarCrashCanvas.strings[26]+"\n"+score;
			}
		}
		clearKeys();
	}
	
	private static void createCars() {
		int n = mode==0 ? 2 : 6;
		cars = new Car[n];
		int x,y;
		cars[0] = new Car();
		cars[0].setAtlas(CarCrashCanvas.playerAtlas);
		cars[0].setMode(mode);
		cars[0].setPlayer(true);
		cars[0].setPower(1200);
		// Others
		for (int i=1;i<n;i++) {
			cars[i] = new Car();
			cars[i].setAtlas(CarCrashCanvas.opponentAtlas);
			cars[i].setMode(mode);
			cars[i].setPlayer(false);
			cars[i].setPower(150 + stage * 10);
		}
		if(mode==0) {
			// One on one: player and rival in the middle
			cars[0].setPosition(0, 32767);
			cars[1].setPosition(0, 33007);
		} else {
			// Field
			x = -roadWidth>>2;
			y = 32767;
			for (int i=0;i<n;i++) {
				cars[i].setPosition(x, y);
				x = -x;
				y -= cars[0].size[1]<<2;
			}
		}
	}
	
	private void updatePhase(long newGameTime) {
		int delta = (int)(newGameTime - lastTime);
		lastTime = newGameTime;
		switch(phase) {
		case 0:
			focusX = 0;
			focusY += 2;
			if (keyEvent == 512)
				focusY = cars[0].y-180;
			if(focusY>=cars[0].y-180){
				enterPhase(1, newGameTime);
			}
			break;
		case 1:
			checkCountdown(newGameTime);
			break;
		case 2:
			elapsed += delta;
			if(mode==0) {
				updateRival();
			} else {
				updateRanking(newGameTime);
			}
			if (keyEvent == 16384){
				clearKeys();
				Mid.instance.pause();
			}
			updateTree();
			checkEnd(newGameTime);
			break;
		case 3:
			if(newGameTime-phaseTime>1000 && keyEvent==512) 
				enterPhase(4, newGameTime);
			break;
		case 4:
			if(keyEvent==512) {
				if (hasMessage()) enterPhase(5, newGameTime);
				else endRound(newGameTime);
			}
			break;
		case 5:
			if(keyEvent==512) {
				endRound(newGameTime);
			}
			break;
		}
	}
	
	private void endRound(long _time) {
		if (newRecord){
			newRecord = false;
			CarCrashCanvas.saveProgress();
		}
		if (mode == 2 && outcome != 1 && outcome != 2) {
			// Replay the round until the third run
			retries++;
			if (retries < 3) {
				start();
				return;
			}
		} else {
			setState((byte) 10);
		}
		enterPhase(6, _time);
	}

	public final void restart() {
		setMode(mode);
		start();
	}
	
	private void checkEnd(long now) {
		if (mode!=2 && elapsed > 60000) {
			outcome = score >= targetScore ? 0 : 1;
			enterPhase(3,now);
		}
		if (cars[0].y<0) {
			if (mode==2) {
				outcome = rank<=3 || retries==2 ? (retries==2 ? (score>targetScore?0:1) : 4) : 1;
			} else {
				outcome = score>targetScore ? 0 : 1;
			}
			enterPhase(3,now);
		}
		if (cars[0].health<=0){
			// Visibly fail
			outcome = 2;
			enterPhase(3,now);
		}
	}

	public final boolean hasMessage(){
		return message!=null&&message.length()>0;
	}

	private void checkCountdown(long now) {
		if(countdownResult==-1) enterPhase(2, now);
	}

	private void updateRival() {
		if (newest==-1 && cars[0].y<32767-240){
			spawnRival();
		}
		if(cars[1].y - cars[0].y > 240) {
			shiftRival(true);
		} else if(cars[0].y - cars[1].y > 360) {
			if(!shiftRival(false) && cars[0].y - cars[1].y > 480){
				cars[1].y = cars[0].y - 480;
				cars[1].fixedPos[1] = Fixed.toFixed(cars[1].y);
			}
		}
	}
	
	private boolean shiftRival(boolean forward) {
		int y;
		if(forward) {
			// Keep ahead / 远离前方
			if (cursor==newest){
				// Spawn new one / 出现新的
				spawnRival();
				return true;
			}
			if(savedFuel[cursor]>0) saveRival();
			cursor = (cursor+1)%10;
			y = cameraY - cars[1].size[1];
		} else {
			// Keep back / 远离后方
			if(cursor==oldest) return false;
			if(savedFuel[cursor]>0) saveRival();
			cursor = (cursor-1)%10; if (cursor<0) cursor += 10;
			y = cameraY + 240 + cars[1].size[1];
		}
		// Found yet? / 获取成功?
		if (savedFuel[cursor]>0) {
			cars[1].driveState = 1;
			int x = savedX[cursor];
			cars[1].setPosition(x, y);
			cars[1].setHealth(savedFuel[cursor]);
			return true;
		} else {
			return shiftRival(forward);
		}
	}
	
	private void spawnRival() {
		if(newest==-1) {
			newest = 0;
		} else {
			if(savedFuel[cursor]>0) saveRival();
			// Kick off oldest / 驱逐最坏
			newest = (newest+1)%10;
			if(newest==oldest)
				oldest = (oldest+1)%10;
		}
		cursor = newest;
		// Put to world
		int x,y;
		x = Draw.random(-(roadWidth/2 - cars[1].size[0]),(roadWidth/2 - cars[1].size[0]));
		y = cameraY - cars[1].size[1];
		cars[1].setPosition(x, y);
		cars[1].setPower(40 + stage * 5);
		// Make normal
		cars[1].driveState = 1;
		cars[1].speed = cars[1].topSpeed;
		// Save
		saveRival();
	}

	private void saveRival() {
		savedX[cursor] = (byte) cars[1].x;
		savedFuel[cursor] = (byte) cars[1].health;
	}

	private void updateRanking(long now) {
		computeRank();
		assignAI(now);
		
	}

	private void computeRank() {
		rank = cars.length;
		for (int i=1;i<cars.length;i++) {
			if(cars[i].y>cars[0].y) rank--;
		}
	}
	private void assignAI(long now) {
		if (now-lastSpawn<2000) return;
		
		int behind = -1;
		int ahead = -1;
		int nearest = -1;
		int df,d_behind = 1024*1024-1,d_ahead = 1024*1024-1,d_nearest = 1024*1024-1;
		
		boolean hasMoving = false;
		for (int i=1;i<cars.length;i++) {
			Car car = cars[i];
			if(car.driveState==2) continue;
			if(car.task!=0) {
				if(car.health<=0) {
					car.setTask(0);
				} else {
					hasMoving = true;
				}
			}
			df = car.y - cars[0].y;
			int absDf = Math.abs(df);
			if(df>=0) {
				if(d_behind > df) {
					d_behind = absDf;
					behind = i;
				}
			} else {
				if(d_ahead > absDf) {
					d_ahead = absDf;
					ahead = i;
				}
			}
			if(d_nearest > absDf) {
				d_nearest = absDf;
				nearest = i;
			}
		}
		if(hasMoving) return;
		// Assign
		if(ahead==-1) {
			if(behind>0 && (mode!=2 || Draw.random(0,20)>15)) {
				cars[behind].setTask(2);
			}
		} else if(behind==-1) {
			if(ahead>0) {
				cars[ahead].setTask(3);
			}
		} else {
			if(nearest>0 && d_nearest<60) {
				cars[nearest].setTask(1);
			} else {
				int rAhead=0,rBehind=0;
				if(ahead>0) {
					rAhead = Draw.random(0,d_ahead);
				}
				if(behind>0) {
					rBehind = Draw.random(0,d_behind);
				}
				if(rAhead > rBehind) {
					cars[ahead].setTask(3);
				} else {
					cars[behind].setTask(2);
				}
			}
		}
		lastSpawn = now;
	}
	
	private void resetTrack() {
		kind = -1;
		targetX = 0;
		targetY = 0;
		active = false;
	}

	private void beginSegment(int nextKind, long now) {
		kind = nextKind;
		halfWidth = CarCrashCanvas.tracks[kind].getFrameWidth(0)/2;
		halfHeight = CarCrashCanvas.tracks[kind].getFrameHeight(0)/2;
		targetY = cameraY-laneOffsets[kind];
		int s = (roadWidth/2 - halfWidth);
		targetX = stage<3 ? Draw.random(-s, s) : cars[0].x;
		if(targetX < -s) targetX = -s;
		else if(targetX > s)  targetX = s;
		eventTime = now;
		bounces = kind==0 ? 2*Draw.random(0,1) : 0;
		facing = 0;
		active = true;
	}

	private void updateSegment(long now) {
		if(phase != 2) return;
		boolean active = false;
		if(kind>=0 && targetY+laneOffsets[kind]>=cameraY 
			&& targetY-halfHeight-20<cameraY+240) active = true;
		if(!active && cameraY>240+laneOffsets[1]) {
			int next;
			if(mode==0) {
				next = 0;
			} else if(mode==1) {
				next = stage<3 ? 1 : Draw.random(1,2);
			} else {
				next = stage<3 ? Draw.random(0,1) : Draw.random(0,2);
			}
			next = next==0?1:next==1?0:2;
			beginSegment(next, now);
		}
		if(kind<0) return;
		switch(kind) {
			case 0: case 2:
				tryCollide(now);
				return;
			case 1:
				applySlowdown();
				return;
		}
	}
	
	private void applySlowdown() {
		for (int i=0 ; i<cars.length ; i++) {
			if(overlaps(cars[i], targetX, targetY, halfWidth, halfHeight)) {
				int full = Car.maxSpeed;
				int effect = full>>1;
				effect -= (effect>>1)*stage/(CarCrashCanvas.displayItems.length-1);
				cars[i].speedCap = effect;
			} else {
				cars[i].resetSpeedCap();
			}
			cars[i].topSpeed = cars[i].speedCap;
		}
	}
	
	private static boolean overlaps(Car car, int ox, int oy, int w, int h) {
		int fx, fy;
		for (int i=0;i<4;i++) {
			fx = car.x + Fixed.toInt(car.corners[i][0]);
			fy = car.y + Fixed.toInt(car.corners[i][1]);
			if(fx>ox-w && fx<ox+w && fy>oy-h && fy<oy+h)
				return true;
		}
		return false;
	}

	private void tryCollide(long now) {
		int damage;
		if(!active) return;
		// Bounce
		if (bounces % 2 != 0) {
			// Follow world (maintain relative position)
			targetY -= step;
			if (animFrame == -1) active = false;
			return;
		}
		// Intersect?
		Car car;
		boolean hit;
		for (int i=0;i<cars.length;i++) {
			car = cars[i];
			scratchBox[0] = Fixed.toFixed(car.size[0]);
			scratchBox[1] = Fixed.toFixed(car.size[1]);
			scratchPos[0] = Fixed.toFixed(targetX);
			scratchPos[1] = Fixed.toFixed(targetY);
			hit = Fixed.pointInBox(scratchPos, car.fixedPos, scratchBox, car.angle);
			if(!hit) {
				scratchPos[0] = Fixed.toFixed(targetX - halfWidth);
				scratchPos[1] = Fixed.toFixed(targetY - halfHeight);
				hit = Fixed.pointInBox(scratchPos, car.fixedPos, scratchBox, car.angle);
			}
			if(!hit) {
				scratchPos[0] = Fixed.toFixed(targetX + halfWidth);
				scratchPos[1] = Fixed.toFixed(targetY - halfHeight);
				hit = Fixed.pointInBox(scratchPos, car.fixedPos, scratchBox, car.angle);
			}
			if(!hit) {
				scratchPos[0] = Fixed.toFixed(targetX - halfWidth);
				scratchPos[1] = Fixed.toFixed(targetY + halfHeight);
				hit = Fixed.pointInBox(scratchPos, car.fixedPos, scratchBox, car.angle);
			}
			if(!hit) {
				scratchPos[0] = Fixed.toFixed(targetX + halfWidth);
				scratchPos[1] = Fixed.toFixed(targetY + halfHeight);
				hit = Fixed.pointInBox(scratchPos, car.fixedPos, scratchBox, car.angle);
			}
			if(!hit) continue;
			if (kind != 0) {
				// Obstacle hit
				damage = (10 + 8*stage);
				car.damage(now, car.isPlayer ? damage : damage>>2);
				car.setRecoverTime(now + 1000L);
				return;
			}
			if (car.x > targetX) {
				facing = 2;
			}
			bounces++;
			eventTime = now;
			// 跟随世界
			step = car.moveY;
			animFrame = 0;
			damage = (10 + 8*stage);
			car.damage(now, car.isPlayer ? damage : damage>>1);
			if(car.isPlayer){
				addScore(damage<<1);
			}
			return;
		}
	}

	private void drawSegment(Graphics g) {
		if (kind < 0 || !active) return;
		// Remember screen pos:
		int x, y;
		x = toScreenX(targetX);
		y = targetY-cameraY;
		if(kind==2) {
			CarCrashCanvas.tracks[kind].draw(g, bounces, CarCrashCanvas.gameTime-eventTime, x, y, facing, true);
			return;
		}
		animFrame = CarCrashCanvas.tracks[kind].draw(g, bounces, CarCrashCanvas.gameTime-eventTime,
														x, y, facing, false);
	}
	
	private void resetTree(){
		treeY = 33247;
	}
	private void placeTreeAhead() {
		treeY = cameraY-Draw.random(320,640);
	}
	private void updateTree() {
		int height = CarCrashCanvas.treeImage.getHeight();
		if(treeY>cameraY+240+height) placeTreeAhead();
		int cross = cameraY - treeY;
		if(cross>height/2 && cross<height){
			boolean treeOnRight = cars[0].x>0;
			if(Math.abs(cars[0].x) < roadWidth>>2)
				treeOnRight = Draw.random(0, 1)==0;
			treeX = treeOnRight ? roadTileW/2 : -(roadTileW/2);
		}
	}
	
	private void drawTree(Graphics g) {
		g.drawImage(CarCrashCanvas.treeImage, toScreenX(treeX), treeY-cameraY, Graphics.HCENTER|Graphics.VCENTER);
	}
	public static int toScreenX(int x) {
		return x-cameraX + 160;
	}

	private void focusOn(Car car) {
		// 补偿摄像机
		focusX = car.x>>1;
		focusY = car.y-180;
		if(focusY < -120) focusY = -120;
		moveCamera(focusX,focusY, true);
	}

	private static void moveCamera(int x, int y, boolean slide) {
		if(slide) {
			int deltaX = x-cameraX;
			int deltaY = y-cameraY;
			int absDX = Math.abs(deltaX);
			int absDY = Math.abs(deltaY);
			// 摄像机跟随camera趋向目标位置
			if(absDX>80){
				// 置摄像机到目标位置
				cameraX = deltaX>0 ? x-80 : x+80;								
			} else if(absDX>12){
				cameraX = deltaX>0 ? cameraX + 12 : cameraX - 12;
			} else {
				cameraX = x;
			}
			if(absDY>14){
				if(deltaY>0) {
					cameraY += 14;
					if(y-cameraY>60) cameraY = y-60;
				} else {
					cameraY -= 14;
					if(cameraY-y>60) cameraY = y+60;
				}
			} else {
				cameraY = y;
			}
		}else{
			cameraX = x;
			cameraY = y;
		}
		if (cameraY < -120) cameraY = -120;
	}
	
	public static boolean isVisible(Car car) {
		return inView(car.x, car.y, car.size[0], car.size[1]);
	}
	
	private static boolean inView(int x, int y, int r, int sr) {
		int max, min;

		max = cameraX+160 + r;
		min = cameraX-160 - r;
		if(x>max || x<min) return false;
		max = cameraY + 240 + sr;
		min = cameraY - sr;
		if(y<min || y>max) return false;
		return true;
	}
	
	private void initLayout() {
		bgTileW = (byte) CarCrashCanvas.background.getWidth();
		bgTileH = (byte) CarCrashCanvas.background.getHeight();
		roadTileW = CarCrashCanvas.tile0.getWidth();
		roadTileH = CarCrashCanvas.tile0.getHeight();
		roadWidth = roadTileW - 20 - 32;
		buildBackground(320, 240, bgTileW, bgTileH);
	}
	
	private final void buildBackground(int sceneWidth, int sceneHeight, byte tileW, byte tileH) {
		int w = sceneWidth/tileW + ((sceneWidth%tileW==0)?1:2);
		int h = sceneHeight/tileH + ((sceneHeight%tileH==0)?1:2);
		bufferWidth = w*tileW;
		bufferHeight = h*tileH;
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
		int x = 0;
		while(x<bufferWidth){
			int y = 0;
			while(y<bufferHeight){
				bufferGraphics.drawImage(CarCrashCanvas.background, x, y, 0);
				y+=tileH;
			}
			x+=tileW;
		}
		CarCrashCanvas.background = null;
	}
	
	public static final void releaseBuffer(){
		buffer = null;
		bufferGraphics = null;
	}

	private void drawRoad(Graphics g) {
		int x = toScreenX(-roadTileW/2);
		//　画左边地面
		int px = x+roadTileW;
		if(x>0) {
			drawRoadStrip(g, 0, x>320?320:x);
		}
		// 右边
		if(px<320){
			if(px<0) px = 0;
			drawRoadStrip(g, px, 320-px);
		}
		//　道路
		g.setClip(0, 0, 320, 240);
		boolean tile0 = (cameraY/roadTileH)%2==0;
		int offset = cameraY%roadTileH;
		if(offset<0) {
			offset += roadTileH;
			tile0 = !tile0;
		}
		int y = -offset;
		while(y<240){
			g.drawImage(tile0 ? CarCrashCanvas.tile0: CarCrashCanvas.tile1, 
					x, y, 0);
			tile0 = !tile0;
			y += roadTileH;
		}
		// Checkered start line
		if(cameraY < 6){
			g.setColor(0xFFFFFF);
			int lx = toScreenX(-roadWidth/2);
			int ly = -cameraY-6;
			int h = 6;
			int w = 6;
			for (int i=0;i<h+h;i+=h) {
				for (int j=0; j<roadWidth && (j+lx)<=320; j+=w+w) {
					if(j+lx+w>=0)
						g.fillRect(j+lx, ly+i, w, h);
				}
				lx += w;
			}
		}
	}
	
	private void drawRoadStrip(Graphics g, int x, int w) {
		int sx = (cameraX+x)%bufferWidth;
		int sy = cameraY%bufferHeight;
		int lx = (cameraX+x+w)%bufferWidth;
		int ly = (cameraY+240)%bufferHeight;
		if(sx<0) sx += bufferWidth;
		if(lx<0) lx += bufferWidth;
		if(sy<0) sy += bufferHeight;
		if(ly<0) ly += bufferHeight;
		
		int ox; int oy;
		int cx; int cy;
		int cw; int ch;
		if(lx>sx) {
			if(ly>sy) {
				ox = sx; oy = sy;
				cx = x; cy = 0;
				cw = w; ch = 240;
			} else {
				drawTile(g, sx, sy, w, 240-ly, x, 0);
				ox = sx; oy = 0;
				cx = x; cy = 240-ly;
				cw = w; ch = ly;
			}
		} else {
			if(ly>sy) {
				drawTile(g, sx, sy, w-lx, 240, x, 0);
				ox = 0; oy = sy;
				cx = x+w-lx; cy = 0;
				cw = lx; ch = 240;
			} else {
				drawTile(g, sx, sy, w-lx, 240-ly, x, 0);
				drawTile(g, sx, 0, w-lx, ly, x, 240-ly);
				drawTile(g, 0, sy, lx, 240-ly, x+w-lx, 0);
				ox = 0; oy = 0;
				cx = x+w-lx; cy = 240-ly;
				cw = lx; ch = ly;
			}
		}
		drawTile(g, ox, oy, cw, ch, cx, cy);
	}
	
	private static void drawTile(Graphics g, int sx, int sy, int w, int h, int cx, int cy) {
		g.setClip(cx, cy, w, h);
		g.drawImage(buffer, cx-sx, cy-sy, Graphics.LEFT | Graphics.TOP);
	}
	
	
	// ============== Keypad Handling: ================== //
	public static void clearKeys() {
		keyEvent = -1;
		keyMask = 0;
	}
	public static void pressKey(char keycode) {
		switch(keycode) {
		case '\0':
		case '\u0002':
		case '5':
			keyEvent = 512;
			keyMask |= 512;
			break;
		case '\u0001':
			keyEvent = 16384;
			keyMask |= 16384;
			break;
		case '\u0003':
		case '4':
			keyEvent = 256;
			keyMask |= 256;
			break;
		case '\u0004':
		case '6':
			keyEvent = 1024;
			keyMask |= 1024;
			break;
		case '\u0005':
		case '2':
			keyEvent = 64;
			keyMask |= 64;
			break;
		case '\u0006':
		case '8':
			keyEvent = 4096;
			keyMask |= 4096;
			break;
		case '#':
			keyEvent = 32768;
			keyMask |= 32768;
			break;
		case '*':
			keyEvent = 65536;
			keyMask |= 65536;
			break;
		case '0':
			keyEvent = 16;
			keyMask |= 16;
			break;
		case '1':
			keyEvent = 32;
			keyMask |= 32;
			break;
		case '3':
			keyEvent = 128;
			keyMask |= 128;
			break;
		case '7':
			keyEvent = 2048;
			keyMask |= 2048;
			break;
		case '9':
			keyEvent = 8192;
			keyMask |= 8192;
			break;
		default:
			break;
		}
		lastKey = keyEvent;
	}
	public static void releaseKey(char keycode) {
		switch (keycode) {
		case '\0':
		case '\u0002':
		case '5':
			keyMask &= ~512;
			break;
		case '\u0001':
			keyMask &= ~16384;
			break;
		case '\u0003':
		case '4':
			keyMask &= ~256;
			break;
		case '\u0004':
		case '6':
			keyMask &= ~1024;
			break;
		case '\u0005':
		case '2':
			keyMask &= ~64;
			break;
		case '\u0006':
		case '8':
			keyMask &= ~4096;
			break;
		case '#':
			keyMask &= ~32768;
			break;
		case '*':
			keyMask &= ~65536;
			break;
		case '0':
			keyMask &= ~16;
			break;
		case '1':
			keyMask &= ~32;
			break;
		case '3':
			keyMask &= ~128;
			break;
		case '7':
			keyMask &= ~2048;
			break;
		case '9':
			keyMask &= ~8192;
			break;
		default:
			break;
		}
		// Fall back to a key that is still held; other held keys keep the last event
		if (keyMask != 0) {
			if ((keyMask & 256) != 0) keyEvent = 256;
			else if ((keyMask & 1024) != 0) keyEvent = 1024;
			else if ((keyMask & 64) != 0) keyEvent = 64;
			else if ((keyMask & 4096) != 0) keyEvent = 4096;
			else if ((keyMask & 512) != 0) keyEvent = 512;
			else if ((keyMask & 16) != 0) keyEvent = 16;
		} else {
			keyEvent = -1;
		}
	}
}
