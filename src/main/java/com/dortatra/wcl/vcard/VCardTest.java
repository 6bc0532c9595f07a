/*
 * Loads the vCards from one fixed file path and prints each one to standard error.
 */
package com.dortatra.wcl.vcard;

import java.util.List;

public class VCardTest {

  public static void main(String[] args) {
    List <VCard> vcar_list = VCard.loadFromFile("/home/user/vcard1.vcf");
    for (VCard card : vcar_list) {
      System.err.println("V:" + card);
    }
  }
}
