/*
 * The 3x3 sliding-number puzzle. Cells are numbered row * 3 + column; a solved board shows the
 * digits 1 to 8 in order with the hidden cell last.
 */
package com.qualetro.puzzlelocker.util;

import java.util.Random;

public class PuzzleGame {
    public static final int SIDE = 3;
    private static final int SHUFFLE_MOVES = 100;

    /**
     * board[cell] is the digit in that cell; 0 marks the hidden cell.
     */
    private final int[] board = new int[SIDE * SIDE];
    private int hidden;

    public void reset() {
        for (int i = 0; i < board.length - 1; i++) {
            board[i] = i + 1;
        }
        hidden = board.length - 1;
        board[hidden] = 0;
    }

    /**
     * Shuffles by legal moves only, so one seed always gives one board and every board can be
     * solved.
     */
    public void setSeed(int seed) {
        Random random = new Random(seed);
        for (int moves = 0; moves < SHUFFLE_MOVES; ) {
            if (input(random.nextInt(board.length))) {
                moves++;
            }
        }
    }

    /**
     * Moves the tile at index into the hidden cell when the two share a row or column and are
     * next to each other; any other index changes nothing and returns false.
     */
    public boolean input(int index) {
        if (index < 0 || index >= board.length) {
            return false;
        }
        int rowGap = Math.abs(index / SIDE - hidden / SIDE);
        int columnGap = Math.abs(index % SIDE - hidden % SIDE);
        if (rowGap + columnGap != 1) {
            return false;
        }
        board[hidden] = board[index];
        board[index] = 0;
        hidden = index;
        return true;
    }

    public boolean isSolved() {
        for (int i = 0; i < board.length - 1; i++) {
            if (board[i] != i + 1) {
                return false;
            }
        }
        return true;
    }

    public boolean isHidden(int index) {
        return index == hidden;
    }

    public String getDigit(int index) {
        return String.valueOf(board[index]);
    }
}
