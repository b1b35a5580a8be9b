/*
 * Runs a tile-matching board on an Android View: a 10-row by 9-column grid of fruit bitmaps inside
 * an empty border, where two taps on equal fruits clear them if an empty path with at most two
 * turns joins them. onSizeChanged sizes the cells and calls Start to deal the board. onTouchEvent
 * maps a tap to a cell and, under boardLock, hands it to PlayCard, which runs searchPath and on
 * success starts a worker thread. That thread has onDraw show the path for 350 ms, then, under the
 * same lock, slides tiles into the cleared cells according to gameLevel. Score and level changes
 * go out through the PikachuFruits listener.
 */
package com.zallalor.pikachu.fruits.kids;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zallalor.pikachu.fruits.R;

import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

public class PikachuFruitDrawView extends View
{
	/**
	 * One decoded bitmap per fruit index, filled from mMapID in InitData; a cell holding k draws
	 * mFruitDrawable[k].
	 */
	private Bitmap [] mFruitDrawable;
	      
	final int pikachuNumber = 15;
	/**
	 * Cells indexed [row][column], sized by InitData to 12 by 11, so rows 0 and 11 and columns 0
	 * and 10 form a border that Start leaves at -1. A cell holds a fruit index 0 to 14, or -1 when
	 * empty; searchPath briefly writes -2 into cells on its current path.
	 */
	int Matrix[][];
	/**
	 * Set to 90 by Start and reduced by 2 per match; reaching 0 raises gameLevel.
	 */
	int tilesLeft;
	Boolean tileSelected;
	int selected_x, selected_y;
	int matched_x, matched_y;
	
	int sl;
	/**
	 * searchPath copies the shortest path found into SX and SY, starting at the second tapped
	 * cell, and drawPath reads them.
	 */
	int SX[], SY[];
	
	/* Variables for searching path */
	int px[], py[];		
	/**
	 * Entry 0 is Direction.None for the start cell, and each later entry is the step taken into
	 * px[i], py[i].
	 */
	Direction pd[];
	int pl;
	/* End of variables for searching path */

	final int gameColNum = 9;
	final int gameRowNum = 10;	
	/**
	 * Copies of each fruit that Start deals: 15 fruits times 6 is 90, exactly the inner cells, so
	 * the dealing loop always finds a fruit with copies left.
	 */
	final int pikachuTuong =6;
	/**
	 * setViewSize recomputes these from the real view size before Start runs.
	 */
	int w = 64;
	int h = 74;
	int width = 550;
	int height = 750;
	
	/**
	 * InitData reads pikachuNumber entries here, so the array must hold at least 15.
	 */
	private int[] mMapID = {
			R.drawable.fruit1, R.drawable.fruit2, R.drawable.fruit3,
			R.drawable.fruit4, R.drawable.fruit5, R.drawable.fruit6,
			R.drawable.fruit7, R.drawable.fruit8, R.drawable.fruit9,
			R.drawable.fruit10, R.drawable.fruit11, R.drawable.fruit12,
			R.drawable.fruit13, R.drawable.fruit14, R.drawable.fruit15,
	};
		
	private MediaPlayer badSound, clickSound, correctSound, passLevelSound, noMoveSound;
	/**
	 * Set by a match thread for 350 ms so that onDraw also draws the connecting path.
	 */
	Boolean animation = false;
	int score, tongDiem;
	public interface PikachuFruits
	{
		void changeScore(int score,int tongDiem);
		void changeGameLevel(int gameLevel);
	}
	/**
	 * Must be set through setPikachuClassicListener before the first match, because PlayCard calls
	 * it without a null check.
	 */
	private PikachuFruits pikachuFruits;
	
	

	 int gameLevel = 0;
	/*
	 * gameLevel quy dinh dang di chuyen cua game: 
	 * 	- 0: Khong di chuyen khi go dung
	 * 	- 1: Dich sang trai
	 * 	- 2: Dich sang phai
	 * 	- 3: Dich xuong
	 * 	- 4: Dich len
	 *  - 5: Dich sang trai, neu lam bieu tuong hien tai thi no se tu dong dich sang trai 
	 *  - 6: Dich sang phai, neu lam bieu tuong hien tai thi no se tu dong dich sang phai
	 *  - 7: Dich xuong, neu lam bieu tuong hien tai thi no se tu dong dich xuong  
	 *  - 8: Dich len, neu lam bieu tuong hien tai thi no se tu dong dich len 
	 *  
	 *  - 9 den 19: Dich ngau nhien, huong chon mot lan moi man
	 *  - 20 tro len: Dich ngau nhien, huong chon lai sau moi lan go dung
	 */
	
	/* Direction offsets */
	int [] dx = {1, 0, -1, 0};
	int [] dy = {0, 1, 0, -1};
	
	/**
	 * Directions for random levels, 0 left, 1 right, 2 down, 3 up: randomPrevious closes the first
	 * tapped cell's hole and randomCurrent the second's.
	 */
	int randomPrevious = 0;
	int randomCurrent = 0;
	/**
	 * The shift methods read these, and the first-hole shifts move tmpXCurrent or tmpYCurrent to
	 * follow the second hole.
	 */
	int tmpXPrevious = 0;
	int tmpYPrevious = 0;
	int tmpXCurrent = 0;
	int tmpYCurrent = 0;
		
	private Context context;
	/* Taps and the match threads' shifts take turns on the board and the tmp positions. */
	private final ReentrantLock boardLock = new ReentrantLock();

	/**
	 * The board is only allocated here; it is dealt once onSizeChanged calls Start.
	 */
	public PikachuFruitDrawView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		InitData();
		LoadSoundFiles(context);
	}
	/**
	 * Counts direction changes from entry 1 on, skipping the None start. E.g. None, Left, Left,
	 * Up, Up, Right gives 2.
	 */
	private int CountAngle(Direction [] pd, int n)
	{
		int count = 0;
		for(int i=2;i<n;i++)
			if (pd[i-1] != pd[i]) count++;		
		return count;
	}
	/**
	 * Depth-first search from (x, y) through empty cells toward the selected cell, keeping the
	 * shortest path that turns at most twice.
	 */
	private void searchPath(int x, int y, Direction d)
	{
		// The border cells are allowed, so a path can run around the outside of the grid.
		if ((x<0) || (x>gameColNum+1) || (y<0) || (y>gameRowNum+1)) return;
		// Rejects tiles and cells already on the current path (-2), so a path never repeats a cell
		// and the recursion ends.
		if ((Matrix[y][x] != -1)) return;
			
		px[pl] = x;
		py[pl] = y;
		pd[pl] = d;

		// The step is written first so CountAngle sees it, but on a third turn pl is not advanced,
		// so the step is dropped.
		if (CountAngle(pd, pl+1) > 2) return;
		
		pl++;
		Matrix[y][x] = -2;
		
		if ((x == selected_x) && (y== selected_y))
		{			
			// Ties keep the first path found, so the order of the four calls below picks among
			// equally short paths.
			if (pl < sl)
			{
				sl = pl;				
				for(int i=0;i<pl;i++)
				{
					SX[i] = px[i];
					SY[i] = py[i];
				}				
			}		
		}
		else
		{
			searchPath(x-1, y, Direction.Left);
			searchPath(x+1, y, Direction.Right);
			searchPath(x, y-1, Direction.Up);
			searchPath(x, y+1, Direction.Down);					
		}

		// Clears the mark so other branches can pass here; after the outer call returns, the board
		// is as it was.
		pl--;		
		Matrix[y][x] = -1;
	}
	private void LoadSoundFiles(Context context)
	{
		badSound = MediaPlayer.create(context, R.raw.bad);
		clickSound = MediaPlayer.create(context, R.raw.click);
		correctSound = MediaPlayer.create(context, R.raw.correct);
		passLevelSound = MediaPlayer.create(context, R.raw.pass_level);
		noMoveSound = MediaPlayer.create(context, R.raw.no_move);
	}
	/**
	 * Empty cells are ignored. A first tap selects a tile, and a repeat tap on the same cell keeps
	 * it selected. A tap on another tile clears both when the fruits match and searchPath joins
	 * them; otherwise the selection drops with the bad sound.
	 */
	private void PlayCard(int x, int y)
	{
		if (Matrix[y][x] != -1)
		{
			if (tileSelected == false)
			{
				tileSelected = true;
				selected_x = x;
				selected_y = y;
			}
			else
			{
				if ((x == selected_x) && (y == selected_y))
				{
					return;
				}
				 
				if (Matrix[y][x] == Matrix[selected_y][selected_x])
				{
					
					// Both cells are emptied so that searchPath can start and end on them, then
					// refilled, so a failed search leaves the board unchanged.
					int t = Matrix[y][x];
					Matrix[y][x] = -1;
					Matrix[selected_y][selected_x] = - 1;

					/* SearchPath */
					sl = Integer.MAX_VALUE;
					pl = 0;
					searchPath(x, y, Direction.None);
					
					Matrix[selected_y][selected_x] = t;
					Matrix[y][x] = t;
					
					if (sl != Integer.MAX_VALUE)
					{
						
						// Start zeroes score, while tongDiem keeps adding across boards; the
						// listener gets both.
						score += 20;
																		
						// tilesLeft starts at the tile count, so it reaches 0 only when every tile has
						// been cleared.
						tilesLeft = tilesLeft - 2;

						tongDiem += 20;
						pikachuFruits.changeScore(score,tongDiem);
						correctSound.start();
						tileSelected = false;
						matched_x = x;
						matched_y = y;
						Matrix[matched_y][matched_x] = -1;
						Matrix[selected_y][selected_x] = -1;
						// Each match thread keeps its own positions: a later match changes the fields.
						final int previousX = selected_x, previousY = selected_y;

						// The wait runs off the UI thread so taps aren't blocked, which is why
						// repaints use postInvalidate.
						new Thread(new Runnable() {
								public void run() {
									animation = true;
									postInvalidate();
									try {
										Thread.sleep(350);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Locked only after the sleep, so taps are not held up while
									// the path shows.
									boardLock.lock();
									// Copies this match's positions so the shift methods work on
									// them.
									tmpXPrevious = previousX;
									tmpYPrevious = previousY;
									tmpXCurrent = x;
									tmpYCurrent = y;
									animation = false;
									// Level 0 matches no case, and levels 9 and up are handled
									// below, so neither gets a fixed shift here.
									switch (gameLevel){
										case 1:
											shiftRowLeft();
											break;
										case 2:
											shiftRowRight();
											break;
										case 3:
											shiftColumnDown();
											break;
										case 4:
											shiftColumnUp();
											break;
										case 5:
											shiftRowLeft();
											// When both are in the same row or column the first
											// shift moves the tapped cell's hole, and tmpXCurrent or
											// tmpYCurrent follows it, so the second shift closes it.
											if(Matrix[tmpYCurrent][tmpXCurrent]==-1){
												shiftCurrentRowLeft();
											}
											break;
										case 6:
											shiftRowRight();
											if(Matrix[tmpYCurrent][tmpXCurrent]==-1){
												shiftCurrentRowRight();	
											}
											break;
										case 7:
											shiftColumnDown();
											if(Matrix[tmpYCurrent][tmpXCurrent]==-1){
												shiftCurrentColumnDown();	
											}
											break;
										case 8:
											shiftColumnUp();
											if(Matrix[tmpYCurrent][tmpXCurrent]==-1){
												shiftCurrentColumnUp();	
											}
											break;
									}
									
									if (gameLevel >= 9) {
										if (gameLevel >= 20) {
											Random rand = new Random();
											// Repeats until the two directions differ.
											do {
												randomPrevious = rand.nextInt(4);
												randomCurrent = rand.nextInt(4);
											} while (randomPrevious == randomCurrent);
										}
										Log.d("Random move", "Before: randomPrevious=" + randomPrevious + ",randomCurrent=" + randomCurrent
												+ ",CardMatrix[tmpYPrevious][tmpXPrevious]=" + Matrix[tmpYPrevious][tmpXPrevious]
												+ ",CardMatrix[tmpYCurrent][tmpXCurrent]=" + Matrix[tmpYCurrent][tmpXCurrent]);

										switch (randomPrevious){
											case 0:
												shiftRowLeft();
												break;
											case 1:
												shiftRowRight();
												break;
											case 2:
												shiftColumnDown();
												break;
											case 3:
												shiftColumnUp();
												break;
										}
										Log.d("Random move", "After: CardMatrix[tmpYPrevious][tmpXPrevious]=" + Matrix[tmpYPrevious][tmpXPrevious]
												+ ",CardMatrix[tmpYCurrent][tmpXCurrent]=" + Matrix[tmpYCurrent][tmpXCurrent]);
										// The second shift runs only if the first did not already
										// fill the second hole.
										if (Matrix[tmpYCurrent][tmpXCurrent] == -1) {
											switch (randomCurrent) {
												case 0:
													shiftCurrentRowLeft();
													break;
												case 1:
													shiftCurrentRowRight();
													break;
												case 2:
													shiftCurrentColumnDown();
													break;
												case 3:
													shiftCurrentColumnUp();
													break;
											}
										}
									}										
									boardLock.unlock();
									postInvalidate();
								};
							}).start();						
						
						// Checked on the tapping thread, before the worker's shift; the listener
						// gets one above the new gameLevel.
						if (tilesLeft == 0)
						{
							gameLevel++;
							passLevelSound.start();
							pikachuFruits.changeGameLevel(gameLevel +1);
						}
						// Skips invalidate, since the worker thread repaints.
						return;
					}	
								
				}
			
			
				
				// Reached when the fruits differ or no path joins them.
				tileSelected = false;				
				
				badSound.start();
			}
			
			invalidate();
		}
	}
	
	/**
	 * Skips empty cells. Each tile's bitmap is rescaled to w by h on every draw and drawn one
	 * pixel in, and the selected cell gets a red outline 4 pixels wide.
	 */
	private void Draw(Canvas canvas)
	{
		int i, j;
		
		canvas.drawColor(Color.TRANSPARENT);
		
		int x, y, xe, ye;
		for(j=0;j<=gameRowNum+1;j++)
		{
			for(i=0;i<=gameColNum+1;i++)
			{
				x = i*w; y = j*h;			
				xe = x + w; ye = y + h;				

				if (Matrix[j][i] == -1) continue;			
					
				Bitmap b = this.scaleBitmap(mFruitDrawable[Matrix[j][i]], h, w);
				canvas.drawBitmap(b, x+1, y+1, null);												
				if (tileSelected == true)
					if ((selected_x == i) && (selected_y == j))
					{
						Paint mPaint = new Paint();
						mPaint.setColor(Color.RED);
						mPaint.setStyle(Style.STROKE);				
						mPaint.setStrokeWidth(4);
						
						canvas.drawRect(x, y, xe, ye, mPaint);
					}						
			}
		}
	}
	
	private void InitData()
	{
		mFruitDrawable = new Bitmap[pikachuNumber];
		for(int i=0;i<pikachuNumber;i++)
		{
			mFruitDrawable[i] = BitmapFactory.decodeResource(getResources(), mMapID[i]);
		}
		
		// The path arrays hold all 132 cells, enough because a path never repeats a cell.
		Matrix = new int [gameRowNum + 2][gameColNum + 2];
		SX = new int[(gameRowNum + 2)*(gameColNum + 2)];
		SY = new int[(gameRowNum + 2)*(gameColNum + 2)];
		px = new int[(gameRowNum + 2)*(gameColNum + 2)];
		py = new int[(gameRowNum + 2)*(gameColNum + 2)];
		pd = new Direction[(gameRowNum + 2)*(gameColNum + 2)];		
	}
	/**
	 * Scales width and height separately, so a 100 by 120 bitmap drawn at 50 by 62 uses factors
	 * 0.5 and about 0.517 and loses its aspect ratio.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int newHeight, int newWidth) {

		
		int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	   
	    Matrix matrix = new Matrix();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    matrix.postScale(scaleWidth, scaleHeight);
	    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
	}
	/**
	 * Clears the whole board to -1, then deals inner cells by drawing random fruit indices,
	 * redrawing any with no copies left.
	 */
	public void Start()
	{
		Log.d("", "w=" + w + ", width=" + width + ", getWidth=" + gameColNum);
		Log.d("", "h=" + h + ", height=" + height + ", gameRowNum=" + gameRowNum);

		score = 0;
		
		int i, j;
		int [] sv = new int[pikachuNumber];
		
		for(i=0;i<pikachuNumber;i++)
			sv[i] = pikachuTuong;

		Random rand = new Random();
		
		for(j=0;j<=gameRowNum + 1;j++)
		{
			for(i=0;i<=gameColNum + 1;i++)
				Matrix[j][i] = -1;
		}
		
		for(j=1;j<=gameRowNum;j++)
		{
			for(i=1;i<=gameColNum;i++)
			{
				int k;
				do {
					 k=rand.nextInt(pikachuNumber);				
					
				} while (sv[k] == 0);

				Matrix[j][i] = k;				
				sv[k]--;								
			}
		}
	
		tilesLeft = 90;
		tileSelected = false;

		// For levels 9 to 19 both directions are fixed here for the whole board.
		if (gameLevel >= 9 && gameLevel < 20) {
			Random r = new Random();
			do
			{
				randomPrevious = r.nextInt(4);
				randomCurrent = r.nextInt(4);
			}while(randomPrevious == randomCurrent);
		}
	}
	public void setViewSize(int width1, int height1)
	{
		width = width1;
		height = height1;		
		// Divides the view into 11 columns by 12 rows including the border, dropping remainders:
		// 550 by 750 gives w = 50 and h = 62.
		w = width/(gameColNum+2);
		h = height/(gameRowNum+2);
	}

	/**
	 * Joins the centres of the first sl stored cells; column 3 with w = 50 has its centre at
	 * 3*50+25 = 175.
	 */
	public void drawPath(Canvas canvas)
	{
		Paint mPaint = new Paint();	
		mPaint.setColor(Color.YELLOW);
		mPaint.setStrokeWidth(2);
		try
		{
			int x,y;
			int lx, ly;
			lx = SX[0]*w + w/2;
			ly = SY[0]*h + h/2;
			
			for(int i=1;i<sl;i++)
			{
				x = SX[i]*w + w/2;
				y = SY[i]*h + h/2;
				
				canvas.drawLine(lx, ly, x, y, mPaint);
				lx = x;
				ly = y;
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	/**
	 * Tiles right of the first hole slide one cell left, and the last inner cell takes the
	 * border's -1: A _ B C becomes A B C _.
	 */
	public void shiftRowLeft(){
		for (int col = tmpXPrevious; col <= gameColNum; col++) {
			Matrix[tmpYPrevious][col] = Matrix[tmpYPrevious][col + 1];
		}
		// The tapped tile's hole further along this row has moved one cell left.
		if (tmpYCurrent == tmpYPrevious && tmpXCurrent > tmpXPrevious) {
			tmpXCurrent--;
		}
	}
	/**
	 * Cells from the hole down to column 1 take their left neighbour, so column 1 ends empty.
	 */
	public void shiftRowRight(){
		for (int col = tmpXPrevious; col >= 1; col--) {
			Matrix[tmpYPrevious][col] = Matrix[tmpYPrevious][col - 1];
		}
		if (tmpYCurrent == tmpYPrevious && tmpXCurrent < tmpXPrevious) {
			tmpXCurrent++;
		}
		
	}
	/**
	 * Tiles above the hole drop one row, and row 1 takes the top border's -1.
	 */
	public void shiftColumnDown(){
		for (int row = tmpYPrevious; row >= 1; row--) {
			Matrix[row][tmpXPrevious] = Matrix[row - 1][tmpXPrevious];
		}
		if (tmpXCurrent == tmpXPrevious && tmpYCurrent < tmpYPrevious) {
			tmpYCurrent++;
		}
	}
	public void shiftColumnUp(){
		// Row 10 takes the bottom border's -1.
		for (int row = tmpYPrevious; row <= gameRowNum ; row++) {
			Matrix[row][tmpXPrevious] = Matrix[row + 1][tmpXPrevious];
		}
		if (tmpXCurrent == tmpXPrevious && tmpYCurrent > tmpYPrevious) {
			tmpYCurrent--;
		}
	}
	/**
	 * Same slides as the first-hole shifts, applied at the second hole, with no position left to
	 * follow.
	 */
	public void shiftCurrentRowLeft(){
		for (int col = tmpXCurrent; col <= gameColNum; col++) {
			Matrix[tmpYCurrent][col] = Matrix[tmpYCurrent][col + 1];
		}
	}
	public void shiftCurrentRowRight(){
		for (int col = tmpXCurrent; col >= 1; col--) {
			Matrix[tmpYCurrent][col] = Matrix[tmpYCurrent][col - 1];
		}
	}
	public int getGameLevel(){
		return gameLevel;
	}
	public void shiftCurrentColumnDown(){
		for (int row = tmpYCurrent; row >= 1; row--) {
			Matrix[row][tmpXCurrent] = Matrix[row - 1][tmpXCurrent];
		}
	}
	public void shiftCurrentColumnUp(){
		for (int row = tmpYCurrent; row <= gameRowNum ; row++) {
			Matrix[row][tmpXCurrent] = Matrix[row + 1][tmpXCurrent];
		}
	}

	@Override
	public  void onDraw(Canvas canvas)
	{
		Draw(canvas);
		if (animation == true)
		{
			drawPath(canvas);
		}
	}
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		badSound.release();
		clickSound.release();
		correctSound.release();
		passLevelSound.release();
		noMoveSound.release();
	}
	/**
	 * Every size change deals a new board through Start.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		setViewSize(w, h);
		Log.d("onSizeChanged", w + "," + h);
		Start();
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				int xi, yi;
				// Plays before the bounds check, on the first tap of a pair.
				if (tileSelected == false) clickSound.start();
				// Integer division maps pixels to cells. The right and bottom border are rejected
				// below, while row 0 and column 0 reach PlayCard and are ignored as empty.
				xi = (int)(event.getX() / w);
				yi = (int)(event.getY() / h);
	
				if ((xi > gameColNum) | (yi > gameRowNum) | (xi < 0) | (yi < 0))
					return true;				
				
				// Keeps a tap from seeing a match thread's shift half done.
				boardLock.lock();
				PlayCard(xi, yi);
				boardLock.unlock();
				break;
		}
		return true;
	}
	public void setPikachuClassicListener(PikachuFruits pikachuFruits1)
	{
		pikachuFruits = pikachuFruits1;
	}
	public void setGameLevel(int gameLevels)
	{
		gameLevel = gameLevels;
	}
	public void setTongDiem(int diemDaLuu)
	{
		tongDiem = diemDaLuu;
	}
}
