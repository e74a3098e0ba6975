/*
 * Decides whether a placed cell finishes a line of at least GameSettings.winLength cells holding
 * its own seed. isWinningMove tests four axes. Each axis goes through checkLine, which adds two
 * opposite one-way counts from countConnected to the cell itself. The grid is indexed
 * [row][column], and its width is taken from row 0, so it must be rectangular and hold at least
 * one row.
 */
package app.ai

import app.ai.Direction.*
import app.game.GameSettings
import com.veldenix.shared.multiplayer.data.Seed

object WinChecker {
    /**
     * Counts matching cells beyond cell, not counting cell itself, by stepping one square in the
     * given direction and recursing until it leaves the grid or meets another seed. The recursion
     * is never deeper than the grid's longest side.
     */
    private fun countConnected(cells: Array<Array<Cell>>, cell: Cell, seed: Seed, direction: Direction, winLength: Int): Int {
        var cOffset: Int
        var rOffset: Int
        var rowMoved = cell.row
        var colMoved = cell.column
        var result = 0

        when (direction){
            LEFT -> {
                // The column is decremented before the bounds check, so column 0 returns 0 without
                // reading past the edge.
                colMoved--
                if(colMoved >= 0){
                    rOffset = rowMoved
                    cOffset = colMoved
                    if (cells[rowMoved][colMoved].seed == seed) {
                        result = 1 + countConnected(cells, cells[rOffset][cOffset], seed, LEFT, winLength)
                    }
                }
            }
            RIGHT -> {
                rOffset = rowMoved
                cOffset = colMoved+1
                // RIGHT, the diagonals and DOWN check bounds against the cells array dimensions.
                if(cOffset < cells[0].size) {
                    if (cells[rOffset][cOffset].seed == seed) {
                        result = 1 + countConnected(cells, cells[rOffset][cOffset], seed, RIGHT, winLength)
                    }
                }
            }
            UP -> {
                rowMoved--
                if(rowMoved >= 0){
                    rOffset = rowMoved
                    cOffset = colMoved
                    if (cells[rowMoved][colMoved].seed == seed) {
                        result = 1 + countConnected(cells, cells[rOffset][cOffset], seed, UP, winLength)
                    }
                }
            }
            DOWN -> {
                // UP and DOWN move the row index, so a higher row number is lower on the grid.
                rowMoved++
                if(rowMoved < cells.size){
                    rOffset = rowMoved
                    cOffset = colMoved
                    var offsetcell = cells[rOffset][cOffset]
                    if(offsetcell.seed == seed) {
                        result = 1 + countConnected(cells, cells[rOffset][cOffset], seed, DOWN, winLength)
                    }
                }
            }
            UP_LEFT -> {
                rOffset = rowMoved-1
                cOffset = colMoved-1
                if((rOffset >= 0) && (cOffset >= 0)) {
                    if (cells[rOffset][cOffset].seed == seed) {
                        result = 1 + countConnected(cells, cells[rOffset][cOffset], seed, UP_LEFT, winLength)
                    }
                }
            }
            UP_RIGHT -> {
                rOffset = rowMoved - 1
                cOffset = colMoved+1
                if((rOffset >= 0) && (cOffset < cells[0].size)) {
                    if (cells[rOffset][cOffset].seed == seed) {
                        result = 1 + countConnected(cells, cells[rOffset][cOffset], seed, UP_RIGHT, winLength)
                    }
                }
            }
            DOWN_LEFT -> {
                rOffset = rowMoved + 1
                cOffset = colMoved - 1
                if((rOffset < cells.size) && (cOffset >= 0)) {
                    if (cells[rOffset][cOffset].seed == seed) {
                        result = 1 + countConnected(cells, cells[rOffset][cOffset], seed, DOWN_LEFT, winLength)
                    }
                }
            }
            DOWN_RIGHT -> {
                rOffset = rowMoved + 1
                cOffset = colMoved+1
                //verify coordinates with offsets
                if(rOffset < cells.size && cOffset < cells[0].size) {
                    val cell = cells[rOffset][cOffset]
                    if (cell.seed == seed) {
                        result = 1 + countConnected(cells, cell, seed, DOWN_RIGHT, winLength)
                    }
                }
            }
        }
        // Zero when the first neighbour is out of bounds or holds another seed.
        return result
    }

    /**
     * Checks the four lines through checkCell, using checkCell's own seed; true when a line holds
     * at least GameSettings.winLength, as GameBoard counts a win.
     */
    @JvmStatic
    fun isWinningMove(cells: Array<Array<Cell>>, checkCell: Cell): Boolean {
        // The else-if chain stops at the first axis that reaches the length, so later axes are
        // skipped.
        var doesWinningMoveExist = false
        val winLength = GameSettings.winLength
        //check horizontal
        if (checkLine(cells,checkCell,winLength, LEFT,
                RIGHT)){
            doesWinningMoveExist=true
        }
        //check vertical
        else if (checkLine(cells,checkCell,winLength, UP,
                DOWN)){
            doesWinningMoveExist=true
        }
        //check diagonal
        else if (checkLine(cells,checkCell,winLength, UP_LEFT,
                DOWN_RIGHT)){
            doesWinningMoveExist=true
        }
        //check anti-diagonal
        else if (checkLine(cells,checkCell,winLength, UP_RIGHT,
                DOWN_LEFT)){
            doesWinningMoveExist=true
        }

        return doesWinningMoveExist
    }

    /**
     * Example with winLength 4: two matches to the left plus the cell make 3, one match to the
     * right makes 4, and the method returns true.
     */
    private fun checkLine(cells: Array<Array<Cell>>, cell: Cell, winLength: Int, dir : Direction, dir2 : Direction)
    :Boolean{
        var lineLength = 0
        //currentCell = 1 piece already
        lineLength += countConnected(cells, cell, cell.seed, dir, winLength)
        // Adds the checked cell itself, which countConnected never includes.
        lineLength++

        if (lineLength >= winLength){
            //found winning line
            return true
        } else {
            //add the pieces in the opposite direction of this diagonal/row
            lineLength += countConnected(cells, cell, cell.seed, dir2, winLength)
            // The second direction is counted only when the first count plus the cell falls short
            // of winLength.
            return (lineLength >= winLength)
        }
    }
}
