package com.zallalor.pikachu.fruits.kids;

/*
 * 	Left: Trai
 * 	Right: Phai
 * 	Up: Lên
 * 	Down: Xuống
 * 	None: Không chi gi ca 
 */
public enum Direction {
	/**
	 * None marks the start cell of a path and never counts as a turn.
	 */
	Left, Right, Up, Down, None
}
