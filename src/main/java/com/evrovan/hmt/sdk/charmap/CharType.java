/*
 * Lists the categories TextNormalizer assigns to each character it classifies.
 */
package com.evrovan.hmt.sdk.charmap;

 /**
  * character categories
  */
 enum CharType {

 	DELIMITER, NUM, LETTER, CHINESE, OTHER, SPECIAL
 }
