/*
 * Tests PuzzleGame's 3x3 sliding board through isHidden and getDigit. One test checks which taps
 * move a tile from the reset layout; the other checks that a seed deals a repeatable, unsolved
 * board.
 */
package com.qualetro.puzzlelocker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleGameTest {
    /**
     * Renders cells 0 to 8 in row order, with "_" for the hidden cell.
     */
    private static String board(PuzzleGame game) {
        StringBuilder board = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            board.append(game.isHidden(i) ? "_" : game.getDigit(i));
        }
        return board.toString();
    }

    @Test
    public void onlyATileNextToTheHiddenCellInItsRowOrColumnMoves() {
        PuzzleGame game = new PuzzleGame();
        game.reset();
        assertEquals("12345678_", board(game));
        assertTrue(game.isSolved());
        // -1 and 9 are off the board and 8 is the hidden cell. 4 is diagonal to it, while 6 and 2
        // are two cells away in its row and column.
        for (int index : new int[]{-1, 9, 8, 4, 6, 2}) {
            assertFalse(game.input(index));
        }
        // Cell 5 sits above the hidden cell 8, so its 6 slides down.
        assertTrue(game.input(5));
        assertEquals("12345_786", board(game));
        assertFalse(game.isSolved());
        // 6 follows 5 in the numbering but starts the next row.
        assertFalse(game.input(6));
        // Cell 8 is now below the hidden cell 5, so sliding it back restores the solved board.
        assertTrue(game.input(8));
        assertTrue(game.isSolved());
    }

    @Test
    public void eachSeedDealsOneUnsolvedBoard() {
        for (int seed = 0; seed < 1000; seed++) {
            PuzzleGame first = new PuzzleGame();
            first.reset();
            first.setSeed(seed);
            PuzzleGame second = new PuzzleGame();
            second.reset();
            second.setSeed(seed);
            assertEquals(board(first), board(second));
            assertFalse("seed " + seed, first.isSolved());
        }
    }
}
