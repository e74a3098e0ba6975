/*
 * Package ids for this game and a tic-tac-toe app, plus English and Russian page addresses.
 */
package app.game

val packageName: String = "com.example.connectfour"
val ticTacToePackage: String = "com.example.tictactoe"
val englishUrl: String = "https://studio.example/four-in-a-row"
val russianUrl: String = "https://studio.example/four-in-a-row-ru"
