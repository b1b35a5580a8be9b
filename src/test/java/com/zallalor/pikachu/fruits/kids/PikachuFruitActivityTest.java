/*
 * Robolectric tests drive the activity and board through taps, then check labels, preferences,
 * sound players and the board's cell matrix. launch seeds the preferences before the activity is
 * built, so the board deals with them. match waits out the match thread's pause and drains the
 * main looper so that the shift and label updates have landed. layout and copy set and snapshot
 * the matrix, which is indexed [y][x] and holds -1 for an empty cell.
 */
package com.zallalor.pikachu.fruits.kids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zallalor.pikachu.fruits.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PikachuFruitActivityTest
{
	private PikachuFruitActivity activity;
	private PikachuFruitDrawView board;

	private void launch(int gameLevel, int tongDiem)
	{
		// Gives every sound source default media info so the board's MediaPlayers can be prepared
		// under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		// commit rather than apply writes the values synchronously, so onCreate reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("pikachu_fruits", Context.MODE_PRIVATE).edit()
				.putInt("gameLevel", gameLevel).putInt("tongDiem", tongDiem).commit();
		activity = Robolectric.buildActivity(PikachuFruitActivity.class).setup().get();
		board = activity.findViewById(R.id.pikachuFruitDrawView);
	}

	private void tap(int x, int y)
	{
		// Aims at the centre of cell (x, y); with a cell width of 40, column 3 is hit at x = 140.
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * board.w + board.w / 2f,
				y * board.h + board.h / 2f, 0));
	}

	/* Taps a pair and waits for the match thread's 350 ms pause and shift. */
	private void match(int x1, int y1, int x2, int y2) throws InterruptedException
	{
		tap(x1, y1);
		tap(x2, y2);
		// 700 ms is twice the 350 ms pause, leaving time for the shift; idle then runs the UI work
		// the match posted.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean played(String sound)
	{
		// Reads the board's player by field name; STARTED means start() was called on it.
		MediaPlayer player = ReflectionHelpers.getField(board, sound);
		return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int[][] copy()
	{
		// Rows are cloned one by one, so later changes to the board leave the snapshot alone.
		int[][] copy = new int[board.Matrix.length][];
		for (int j = 0; j < copy.length; j++)
			copy[j] = board.Matrix[j].clone();
		return copy;
	}

	/* Empties every cell, then places the given cells: {x, y, kind} each. */
	private void layout(int[]... cells)
	{
		// Clears the border and the interior alike; each cell is given as {x, y, kind} but stored
		// at [y][x].
		for (int[] row : board.Matrix)
			java.util.Arrays.fill(row, -1);
		for (int[] cell : cells)
			board.Matrix[cell[1]][cell[0]] = cell[2];
	}

	@Test
	public void launchDealsAFullBoardSizedToTheView()
	{
		launch(0, 0);
		assertEquals("Score: 0", text(R.id.txtScore));
		assertEquals("Total: 0", text(R.id.txtTongDiem));
		assertEquals("Level: 1", text(R.id.txtLevel));
		// The grid is 11 columns by 12 rows, including a one-cell empty border.
		assertEquals(board.getWidth() / 11, board.w);
		assertEquals(board.getHeight() / 12, board.h);
		// The 9 by 10 interior holds 90 tiles: 15 kinds, 6 of each.
		int[] kinds = new int[15];
		for (int j = 0; j < 12; j++)
			for (int i = 0; i < 11; i++)
			{
				boolean border = i == 0 || j == 0 || i == 10 || j == 11;
				assertEquals(border, board.Matrix[j][i] == -1);
				if (!border)
					kinds[board.Matrix[j][i]]++;
			}
		for (int kind : kinds)
			assertEquals(6, kind);
	}

	@Test
	public void tapSelectsATileAndKeepsIt()
	{
		launch(0, 0);
		tap(3, 4);
		assertTrue(board.tileSelected);
		assertEquals(3, board.selected_x);
		assertEquals(4, board.selected_y);
		assertTrue(played("clickSound"));
		// Tapping the selected tile again, then the empty border cell (0, 0), leaves the selection
		// unchanged and plays no bad sound.
		tap(3, 4);
		tap(0, 0);
		assertTrue(board.tileSelected);
		assertEquals(3, board.selected_x);
		assertEquals(4, board.selected_y);
		assertFalse(played("badSound"));
	}

	@Test
	public void matchingPairClearsScoresAndShowsThePath() throws InterruptedException
	{
		launch(0, 0);
		board.Matrix[1][2] = board.Matrix[1][1];
		int[][] before = copy();
		tap(1, 1);
		tap(2, 1);
		// The match runs off the main thread, so this polls for up to about 200 ms until the
		// animation flag is set.
		for (int i = 0; i < 200 && !board.animation; i++)
			Thread.sleep(1);
		assertTrue(board.animation);
		assertEquals(2, board.sl);
		// One pair scores 20, and that is added to the total too.
		assertEquals("Score: 20", text(R.id.txtScore));
		assertEquals("Total: 20", text(R.id.txtTongDiem));
		assertTrue(played("correctSound"));
		Thread.sleep(700);
		assertFalse(board.animation);
		// Level 0 moves nothing: only the pair is gone.
		before[1][1] = before[1][2] = -1;
		assertArrayEquals(before, board.Matrix);
	}

	@Test
	public void otherKindOrBlockedPairIsRefused()
	{
		launch(0, 0);
		int kind = board.Matrix[5][5];
		// (kind + 1) % 15 gives a different kind still in the range 0 to 14.
		board.Matrix[5][6] = (kind + 1) % 15;
		// The same kind at (5, 7) is refused because the tile at (5, 6) blocks the straight line,
		// and the full board blocks every detour.
		board.Matrix[7][5] = kind;
		int[][] before = copy();
		tap(5, 5);
		tap(6, 5);
		assertFalse(board.tileSelected);
		assertTrue(played("badSound"));
		tap(5, 5);
		tap(5, 7);
		assertFalse(board.tileSelected);
		assertArrayEquals(before, board.Matrix);
		assertEquals("Score: 0", text(R.id.txtScore));
	}

	@Test
	public void lastPairRaisesTheLevelAndDealsANewBoard() throws InterruptedException
	{
		// The saved total of 40 plus 20 for the last pair becomes 60.
		launch(0, 40);
		layout(new int[] {1, 1, 0}, new int[] {2, 1, 0});
		// tilesLeft must agree with the layout so that this pair counts as the last one.
		board.tilesLeft = 2;
		match(1, 1, 2, 1);
		assertEquals("Level: 2", text(R.id.txtLevel));
		assertTrue(played("passLevelSound"));
		assertEquals(1, activity.getSharedPreferences("pikachu_fruits", Context.MODE_PRIVATE).getInt("gameLevel", 0));
		// Advances the looper clock past the posted delay, so the new deal runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PikachuFruitActivity.NEXT_BOARD_DELAY));
		int tiles = 0;
		for (int[] row : board.Matrix)
			for (int cell : row)
				if (cell != -1)
					tiles++;
		// A fresh deal refills the whole 90-cell interior.
		assertEquals(90, tiles);
		assertEquals(90, board.tilesLeft);
		assertEquals("Score: 0", text(R.id.txtScore));
		assertEquals("Total: 60", text(R.id.txtTongDiem));
	}

	@Test
	public void fromLevelFiveBothTilesLinesCloseUp() throws InterruptedException
	{
		launch(5, 0);
		// The pair stacks in column 1, so rows 1 and 2 each shift left by one and column 9
		// empties.
		board.Matrix[2][1] = board.Matrix[1][1];
		int[][] before = copy();
		match(1, 1, 1, 2);
		for (int y = 1; y <= 2; y++)
		{
			for (int x = 1; x < 9; x++)
				assertEquals(before[y][x + 1], board.Matrix[y][x]);
			assertEquals(-1, board.Matrix[y][9]);
		}

		// Both tiles in one row, the tapped one further along: the row closes up over both.
		layout(new int[] {1, 5, 1}, new int[] {2, 5, 0}, new int[] {3, 5, 0}, new int[] {4, 5, 2});
		match(2, 5, 3, 5);
		// The 1 stays in place, the 2 slides into column 2, and the rest of the row is empty.
		assertArrayEquals(new int[] {-1, 1, 2, -1, -1, -1, -1, -1, -1, -1, -1}, board.Matrix[5]);
	}

	@Test
	public void savedLevelAndTotalGoOn() throws InterruptedException
	{
		launch(3, 200);
		assertEquals(3, board.getGameLevel());
		assertEquals("Level: 4", text(R.id.txtLevel));
		assertEquals("Total: 200", text(R.id.txtTongDiem));
		board.Matrix[5][6] = board.Matrix[5][5];
		match(5, 5, 6, 5);
		assertEquals("Total: 220", text(R.id.txtTongDiem));
		assertEquals(220, activity.getSharedPreferences("pikachu_fruits", Context.MODE_PRIVATE).getInt("tongDiem", 0));
	}

	@Test
	public void pathsTakeAtMostTwoTurnsAndMayRunRoundTheBorder() throws InterruptedException
	{
		launch(0, 0);
		// A (3,3) can only leave to the left; B (5,5) only be reached from the left: two turns.
		int[][] walls = {{4, 3, 1}, {3, 2, 1}, {3, 4, 1}, {6, 5, 1}, {5, 4, 1}, {5, 6, 1}};
		int[][] cells = java.util.Arrays.copyOf(walls, 8);
		cells[6] = new int[] {3, 3, 0};
		cells[7] = new int[] {5, 5, 0};
		layout(cells);
		match(3, 3, 5, 5);
		assertEquals(20, board.score);

		// B reached only from below needs three turns.
		cells[5] = new int[] {4, 5, 1};
		layout(cells);
		match(3, 3, 5, 5);
		// The three-turn pair stays on the board and the score stays at 20.
		assertEquals(0, board.Matrix[5][5]);
		assertEquals(20, board.score);

		// Row 2 is walled off under a walled pair in row 1: the path runs through border row 0.
		layout(new int[] {2, 1, 0}, new int[] {4, 1, 0}, new int[] {3, 1, 1},
				new int[] {2, 2, 1}, new int[] {3, 2, 1}, new int[] {4, 2, 1});
		match(2, 1, 4, 1);
		assertEquals(40, board.score);
		assertEquals(0, board.SY[1]);
	}

	@Test
	public void levelsOneToFourCloseUpLeftRightDownUp() throws InterruptedException
	{
		launch(0, 0);
		// {step to the tile that moves in, far end left empty, second tile} for levels 1 to 4.
		int[][] cases = {{1, 0, 9, 5, 5, 6}, {-1, 0, 1, 5, 5, 6}, {0, -1, 5, 1, 6, 5}, {0, 1, 5, 10, 6, 5}};
		for (int level = 1; level <= 4; level++)
		{
			int[] c = cases[level - 1];
			board.setGameLevel(level);
			board.Start();
			board.Matrix[c[5]][c[4]] = board.Matrix[5][5];
			int[][] before = copy();
			match(5, 5, c[4], c[5]);
			assertEquals(before[5 + c[1]][5 + c[0]], board.Matrix[5][5]);
			assertEquals(-1, board.Matrix[c[3]][c[2]]);
		}

		// A second match within the first one's pause: each closes up its own row.
		board.setGameLevel(1);
		board.Start();
		board.Matrix[4][5] = board.Matrix[3][5];
		board.Matrix[8][5] = board.Matrix[7][5];
		int[][] before = copy();
		tap(5, 3);
		tap(5, 4);
		match(5, 7, 5, 8);
		for (int y = 3; y <= 7; y += 4)
			for (int x = 5; x < 9; x++)
				assertEquals(before[y][x + 1], board.Matrix[y][x]);
	}

	@Test
	public void randomLevelsPickTwoDifferentDirections() throws InterruptedException
	{
		launch(9, 0);
		// Every deal at level 9 picks two distinct directions.
		for (int i = 0; i < 100; i++)
		{
			board.Start();
			assertNotEquals(board.randomPrevious, board.randomCurrent);
		}
		int previous = board.randomPrevious, current = board.randomCurrent;
		board.Matrix[5][6] = board.Matrix[5][5];
		match(5, 5, 6, 5);
		// A match keeps the directions chosen for the current deal.
		assertEquals(previous, board.randomPrevious);
		assertEquals(current, board.randomCurrent);

		board.setGameLevel(20);
		board.Matrix[2][1] = board.Matrix[1][1];
		match(1, 1, 1, 2);
		// A match at level 20 still leaves two distinct directions.
		assertNotEquals(board.randomPrevious, board.randomCurrent);
	}
}
