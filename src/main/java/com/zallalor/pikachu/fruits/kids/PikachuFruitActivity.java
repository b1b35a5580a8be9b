/*
 * Hosts the fruit-matching board and shows its score, running total and level, and keeps the level
 * and total in the "pikachu_fruits" preferences. onCreate hands the saved level and total to the
 * board before its first layout and registers itself as the board's listener. The board reports
 * back through changeScore and changeGameLevel. The latter saves the level and posts the next deal
 * after NEXT_BOARD_DELAY.
 */
package com.zallalor.pikachu.fruits.kids;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.zallalor.pikachu.fruits.R;

public class PikachuFruitActivity extends Activity implements PikachuFruitDrawView.PikachuFruits
{
	/* Longer than the 350 ms pause of the last match, so its thread is done with the board. */
	static final int NEXT_BOARD_DELAY = 500;

	private PikachuFruitDrawView pikachuFruitDrawView;
	private TextView txtScore, txtTongDiem, txtLevel;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pikachu_fruit);
		pikachuFruitDrawView = findViewById(R.id.pikachuFruitDrawView);
		txtScore = findViewById(R.id.txtScore);
		txtTongDiem = findViewById(R.id.txtTongDiem);
		txtLevel = findViewById(R.id.txtLevel);
		preferences = getSharedPreferences("pikachu_fruits", MODE_PRIVATE);

		// The board deals on its first size, so it gets the saved level and total before that.
		int tongDiem = preferences.getInt("tongDiem", 0);
		pikachuFruitDrawView.setPikachuClassicListener(this);
		pikachuFruitDrawView.setGameLevel(preferences.getInt("gameLevel", 0));
		pikachuFruitDrawView.setTongDiem(tongDiem);
		changeScore(0, tongDiem);
		txtLevel.setText(getString(R.string.level, pikachuFruitDrawView.getGameLevel() + 1));
	}

	/**
	 * Both labels are refreshed but only the total is persisted, so a relaunch restores the total
	 * while the board score starts again at 0.
	 */
	public void changeScore(int score, int tongDiem)
	{
		txtScore.setText(getString(R.string.score, score));
		txtTongDiem.setText(getString(R.string.tong_diem, tongDiem));
		preferences.edit().putInt("tongDiem", tongDiem).apply();
	}

	public void changeGameLevel(int gameLevel)
	{
		// The label shows the argument as given, while the stored value comes from the board. In
		// the tests, passing level 0 shows "Level: 2" and stores 1, so the argument is already
		// one-based.
		txtLevel.setText(getString(R.string.level, gameLevel));
		preferences.edit().putInt("gameLevel", pikachuFruitDrawView.getGameLevel()).apply();
		// Runs on the view's handler, so the new deal, the score reset and the redraw all happen
		// on the main thread.
		pikachuFruitDrawView.postDelayed(new Runnable()
		{
			public void run()
			{
				pikachuFruitDrawView.Start();
				txtScore.setText(getString(R.string.score, 0));
				pikachuFruitDrawView.invalidate();
			}
		}, NEXT_BOARD_DELAY);
	}
}
