/*
 * Gives each token kind of the IR input an integer code, and gives each code a printable image in
 * tokenImage.
 */
package ir.norbevik;

public interface IRParserConstants {

  int EOF = 0;
  /**
   * Kinds 1 to 7 have no constant; their tokenImage entries are five whitespace characters and two
   * generic images.
   */
  int POSINT = 8;
  int NEGINT = 9;
  int LPAREN = 10;
  int RPAREN = 11;
  int COMMA = 12;
  int NOOP = 13;
  int MOVE = 14;
  int BINOP = 15;
  int CONST = 16;
  int MEM = 17;
  int TEMP = 18;
  int CALL = 19;
  int NAME = 20;
  int JUMP = 21;
  int CJUMP = 22;
  int LABEL = 23;
  int PROLOGUE = 24;
  int EPILOGUE = 25;
  int EXP = 26;
  int SEQ = 27;
  int ESEQ = 28;
  int LT = 29;
  int LE = 30;
  int EQ = 31;
  int ADD = 32;
  int SUB = 33;
  int MUL = 34;
  int DIV = 35;
  int STRINGS = 36;
  int LCBR = 37;
  int RCBR = 38;
  int QUOTED = 39;
  int COLON = 40;
  int ID = 41;

  int DEFAULT = 0;

  /**
   * Indexed by kind, so entries must stay in constant order: tokenImage[MOVE], entry 14, is the
   * quoted MOVE keyword.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "<token of kind 6>",
    "<token of kind 7>",
    "<POSINT>",
    "<NEGINT>",
    "\"(\"",
    "\")\"",
    "\",\"",
    "\"NOOP\"",
    "\"MOVE\"",
    "\"BINOP\"",
    "\"CONST\"",
    "\"MEM\"",
    "\"TEMP\"",
    "\"CALL\"",
    "\"NAME\"",
    "\"JUMP\"",
    "\"CJUMP\"",
    "\"LABEL\"",
    "\"PROLOGUE\"",
    "\"EPILOGUE\"",
    "\"EXP\"",
    "\"SEQ\"",
    "\"ESEQ\"",
    "\"LT\"",
    "\"LE\"",
    "\"EQ\"",
    "\"ADD\"",
    "\"SUB\"",
    "\"MUL\"",
    "\"DIV\"",
    "\"strings\"",
    "\"{\"",
    "\"}\"",
    "<QUOTED>",
    "\":\"",
    "<ID>",
  };

}
