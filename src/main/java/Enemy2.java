/*
 * Drives one map enemy. render both draws it and advances its behaviour: a back-and-forth patrol
 * for types 1 to 4, or a pose-and-knock-back jumper for type 69. chasePlayer offers a separate
 * chase-or-wander mode kept inside a square around the spawn point. Enemy positions are world
 * pixels, so drawing and collision subtract the map scroll, while player coordinates are on screen
 * and get the scroll added. Each collidesWith call also ticks the hit cooldown that makes render
 * blink, and moveCounter is shared by the patrol and the wander timer.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy2 extends Sprite {

	
	public byte type, direction,variant;
	public byte speedIndex;
	/**
	 * Side of the square wander area. startX/startY are its top-left, so the spawn point sits at
	 * its centre; a spawn x of 100 gives an area from 60 to 140.
	 */
	public byte size=80;// area sqr size;
	public boolean dead;
	public String[] nameList,textList;
	public int startX,startY;
	public byte deadTimer;
	public int homeX,homeY;
	public byte hitTimer;
	/**
	 * -1 means idle, 0 and 1 are the two poses picked at random, and 3 is the knock-back after
	 * touching the player.
	 */
	public byte attackState=-1;
	public byte stateTimer;
	public byte tick;
	public boolean turning;
	
	public Random random;
	public byte wanderDir;
	private int tileX;
	private int tileY;
	public byte cooldown;
	public byte moveCounter;
	
	public Enemy2(String name, Image image, byte type, int x, int y, byte variant) {
		super(name, image);
		this.type=type;
		this.x =x;
		this.y=y;
		this.variant=variant;
		random= new Random();
		startX= x -size/2;
		startY= y -size/2;
		// Remembered so the jumper can snap back here when its knock-back ends.
		homeX= x;
		homeY= y;
		// Type 69 faces by the parity of its variant, and the same value is restored on reset.
		if(type==69) {
			direction=(byte)(variant%2);
		}
	}
	
	public final void render(Graphics g, TileMap tm, Player2 pl,Image spriteImage) {
			if(dead)return;
			// While the cooldown counts down, odd values skip drawing, so the enemy blinks while
			// the cooldown runs.
			if(this.cooldown %2!=0)return;
				g.setColor(75,77,82);
				// The grey filled ellipse is drawn at box 0 for every type except the jumper.
				if(type!=69)g.fillArc(getBoxX(0)-tm.scrollX, getBoxY(0)-tm.scrollY, getBoxWidth(0), getBoxHeight(0),0,360);
				setAnimation(direction);
				nextFrame();
				paint(g, x -tm.scrollX, y -tm.scrollY, spriteImage);
			// Behaviour advances from render, so it runs only on frames where the enemy is drawn
			// and not blinked out.
			if(type>0 && type<5)
			updateWalker(pl, tm);
			if(type==69)updateJumper(pl, tm);
	}
	
	public final void drawEffect(Graphics g, Enemy effect, TileMap tm,boolean finishAfter)
	{
		// A nonzero hitTimer marks a running hit effect, which plays 16 px above the enemy.
		if(hitTimer !=0)
		{
			effect.draw(g, tm, x, y -16,true);
			effect.update();
		}
		if(finishAfter)
		{
			// The effect ends only when finishAfter is set: once its animation finishes, the timer
			// clears and the effect rewinds for reuse.
			if(hitTimer !=0)if(effect.isFinished()){
				hitTimer =0;
				effect.frameIndex=0;
			}
		}
	}
	
	private void updateJumper(Player2 pl, TileMap tm) {
		tick++;
		// tick cycles from 0 to 120 and drives the pose timer below.
		if(tick >120) tick =0;
		if(attackState !=-1)
		{
			if(attackState ==0)
				direction=2;
			else if(attackState ==1)
				direction=4;
			else {
				 // In state 3 the enemy counts 101 updates, then returns home and idles. Until
				 // then it drifts 16 px up and away each update, to the left when facing 6.
				 stateTimer++;
				 if(stateTimer >100){ stateTimer =0; x = homeX; y = homeY; attackState = -1;direction=(byte)(variant%2);
				 } 
				 else if(direction==6){ x -=16; y -=16;}
				 else { x +=16; y -=16;}
			}
		}
		if(collidesWith(pl,tm))
		{
			// Touching the player throws the enemy 16 px up, leftwards from pose 0 and rightwards
			// otherwise, and starts the knock-back.
			if(attackState ==0){direction=6; x -=16; y -=16;}
			else {direction=7; x +=16; y -=16;}
			attackState =3;
		}
		// Poses are rerolled only while no knock-back has counted: every 27 ticks for variant 0
		// and every 29 for variant 1, with tick 0 also matching.
		if(tick %(25+(variant+1)*2)==0 && stateTimer ==0)
		 attackState =(byte) randomInt(0,1);
	}

	private void updateWalker(Player2 pl, TileMap mp) {
		// Steps forward until moveCounter passes 90, then back down to 0, so each leg is 91 steps;
		// type 1 goes 182 px down and back. Contact with the player holds it in place.
		if(!turning) {
			if(!collidesWith(pl,mp))
			 {
				if(type==1) {
					direction=1;
					y+=2;
				}
				else if(type==2) {
					direction=5; x +=2;
				}
				else if(type==3) {
					direction=1;
					x -=4;
				}
				else if(type==4) {
					direction=1;
					y+=4;
				}
				moveCounter++;
			 }
			if(moveCounter >90)turning=true;
		}
		else {
			if(!collidesWith(pl,mp))
			 {
				if(type==1) {
					direction=3;
					y-=2;
				}
				else if(type==2) {
					direction=6; x -=2;
				}
				else if(type==3) {
					direction=3;
					x +=4;
				}
				else if(type==4) {
					direction=3;
					y-=4;
				}
				moveCounter--;
			 }
			if(moveCounter ==0)turning=false;
		}
		// While touching, facing follows the player's state; other player states leave it
		// unchanged.
		if(type==1 || type==2)
		 if(collidesWith(pl,mp))
		  switch(pl.state) {
 			case 0:direction=2;break;
 			case 2:direction=0;break;
 			case 6:direction=0;break;
 			case 4: direction=4;break;
		  }
		 if(type==3 || type==4)
			 if(collidesWith(pl,mp))
			  switch(pl.state) {
	 			case 2:direction=2;break;
	 			case 6:direction=0;break;
	 			case 0:direction=0;break;
	 			case 4: direction=2;break;
			  }
	}
	
	/**
	 * The remainder of nextInt can be negative, so abs folds it into 0..b-a; (0,3) gives 0 to 3.
	 */
	private int randomInt(int a, int b) {return Math.abs(random.nextInt()%(b+1-a))+a;}

	/**
	 * Picks a new wanderDir on every 11th call.
	 */
	private void wander() {
		moveCounter++;
		if(moveCounter>10){
			moveCounter=0;
			wanderDir =(byte) randomInt(0, 3);
		}
		
		
	}
	
	
	public final void chasePlayer(Player2 pl, TileMap mp) {
		if(dead)return;
			// Adding the scroll turns the player's screen position into world coordinates. The
			// enemy chases only when the player is within size on both axes.
			if(Math.abs((pl.x +mp.scrollX)- x)<size && 
					Math.abs((pl.y +mp.scrollY)- y)<size)
			{ 	
					if(((pl.x +mp.scrollX)- x)> 0 && ((pl.y +mp.scrollY)- y)<0)direction=3;
					else direction=1;
					// It moves only inside the map and only when the layer-1 tile beside it is not
					// 1.
					if(x >0 && y >0 && x <mp.cols*16 && y <mp.rows*16)
						if(tileAt(mp,1)!=1){
							// Each call closes 1/16 of the gap; a 48 px gap gives a 3 px step, and
							// gaps under 16 px give no step.
							x -=(x -(pl.x +mp.scrollX))/16;
							y -=(y -(pl.y +mp.scrollY))/16;
						}
				
			}
			else {
				wander();
				if(x >0 && y >0 && x <mp.cols*16 && y <mp.rows*16)
					if(tileAt(mp,1)!=1){
					// Each direction stays inside the wander square; at its edge only the facing
					// changes.
					switch (wanderDir){
					case 0: direction=3;
							if(y >startY)y-=2;
							else direction=2;
							break;
					case 1: direction=1;
							if(y <startY+size)y+=2;
							else direction=0;
							break;
					case 2: direction=1;
							if(x >startX) x -=2;
							else direction=0;
							break;
					case 3: direction=3;
							if(x <startX+size) x +=2;
							else direction=2;
							break;
					 }
				}
			}
	}
	
	// Tile next to the enemy in the wander direction; out-of-range cases fall through to the next direction.
	private int tileAt(TileMap mp, int layer) {
		tileY= getBoxY(1)/16;
		tileX= getBoxX(1)/16;
		// The tile checked is chosen by wanderDir in both chase and wander mode.
		switch (wanderDir){
		case 0: if(tileY>0 && tileX>=0 && tileX<mp.cols-1)return mp.mapData[layer][tileY-1][tileX];
		case 1: if(tileY<mp.rows-1 && tileX>=0 && tileX<mp.cols-1)return mp.mapData[layer][tileY+1][tileX];
		case 2: if(tileX>0 && tileY>0 && tileY<mp.rows-1)return mp.mapData[layer][tileY][tileX-1]; 
		case 3: if(tileX<mp.cols-1 && tileY>0 && tileY<mp.rows-1)return mp.mapData[layer][tileY][tileX+1];
		 }
		// Returns 0 when no neighbour is in range, so movement is not blocked.
		return 0;
	}

	// Also counts down the hit cooldown and revives type-0 enemies after a delay.
	public final boolean collidesWith(Player2 pl,TileMap mp) {
		// Each call takes one off the cooldown, and a walker update calls this twice.
		if(cooldown >0)cooldown --;
		if(dead)if(type==0){
			// A dead type 0 revives after 111 calls.
			deadTimer++;
			if(deadTimer >110){
				deadTimer =0;
				dead=false;
			}
		}
		// The enemy's hitbox 1 is shifted to screen space, where the player's box 2 already is.
		if(!dead)
			if(cooldown ==0) return Sprite.intersects(getBoxX(1)-mp.scrollX, getBoxY(1)-mp.scrollY, getBoxWidth(1), getBoxHeight(1),
				pl.getBoxX(2), pl.getBoxY(2), pl.getBoxWidth(2), pl.getBoxHeight(2));
		return false;
	}

	
}
