/*
 * Integer codes for variable-list item types plus set sizing values, usable unqualified by
 * implementing classes.
 */
package varlist;

/**
 * Item codes run 0 to 30 without gaps; structured kinds use head, element and tail codes, while
 * procedures, functions and pointers have only head and tail.
 */
public interface VarlistConstants
 {

  /* Item types */
  static final int
      VLBOOLEAN = 0,
      VLINTEGER = 1,
      VLREAL = 2,
      VLPOINTER = 3,
      VLCHARACTER = 4,
      VLSTRING = 5,
      VLUNDEFINED = 6,
      VLPROGRAM = 7,
      VLPROCHEAD = 8,
      VLPROCTAIL = 9,
      VLFUNCHEAD = 10,
      VLFUNCTAIL = 11,
      VLENUMHEAD = 12,
      VLENUMELEMENT = 13,
      VLENUMTAIL = 14,
      VLARRAYHEAD = 15,
      VLARRAYELEMENT = 16,
      VLARRAYTAIL = 17,
      VLRECORDHEAD = 18,
      VLRECORDELEMENT = 19,
      VLRECORDTAIL = 20,
      VLTYPEHEAD = 21,
      VLTYPEELEMENT = 22,
      VLTYPETAIL = 23,
      VLCOMMENT = 24,
      VLSETOFINTEGER = 25,
      VLSETOFCHARACTER = 26,
      VLSETOFBOOLEAN = 27,
      VLSETOFENUM = 28,
      VLPOINTERHEAD = 29,
      VLPOINTERTAIL = 30;

  /* data */
  static final short
      SETMEMBERMASK = 1;
  static final int
      CHARSIZE = 16,
      MAXSETSPACE = 200,
      SETSPACESLACK = 10;

}
