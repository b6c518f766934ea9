package dcv.sm.javacc.requirementsparser;

/** Token literal values and constants. */
public interface JavaccRequirementsParserMatcherConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int WHITESPACE = 1;
  /** RegularExpression Id. */
  int AND = 2;
  /** RegularExpression Id. */
  int OR = 3;
  /** RegularExpression Id. */
  int NOT = 4;
  /** RegularExpression Id. */
  int TAG_KEY = 5;
  /** RegularExpression Id. */
  int SERVER_KEY = 6;
  /** RegularExpression Id. */
  int PROPERTY_VALUE = 7;
  /** RegularExpression Id. */
  int NUMBER = 8;
  /** RegularExpression Id. */
  int EQ = 9;
  /** RegularExpression Id. */
  int NOT_EQ = 10;
  /** RegularExpression Id. */
  int CONTAINS = 11;
  /** RegularExpression Id. */
  int GT = 12;
  /** RegularExpression Id. */
  int GTE = 13;
  /** RegularExpression Id. */
  int LT = 14;
  /** RegularExpression Id. */
  int LTE = 15;
  /** RegularExpression Id. */
  int OPEN_P = 16;
  /** RegularExpression Id. */
  int CLOSE_P = 17;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<WHITESPACE>",
    "\"AND\"",
    "\"OR\"",
    "\"NOT\"",
    "<TAG_KEY>",
    "<SERVER_KEY>",
    "<PROPERTY_VALUE>",
    "<NUMBER>",
    "\"=\"",
    "\"!=\"",
    "\":=\"",
    "\">\"",
    "\">=\"",
    "\"<\"",
    "\"<=\"",
    "\"(\"",
    "\")\"",
  };

}
