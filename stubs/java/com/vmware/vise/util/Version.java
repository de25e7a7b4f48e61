/*
 * Stand-in for the vise platform's Version (the maker's code, not available):
 * a version "major.minor.revision.buildNumber"; missing parts are 0.
 */
package com.vmware.vise.util;

public class Version {

   public final int major;
   public final int minor;
   public final int revision;
   public final int buildNumber;

   /**
    * @throws NumberFormatException when a part is not a number
    */
   public Version(String version) {
      String[] parts = version.trim().split("\\.");
      int[] numbers = new int[4];
      for (int i = 0; i < parts.length && i < numbers.length; i++) {
         numbers[i] = Integer.parseInt(parts[i]);
      }
      major = numbers[0];
      minor = numbers[1];
      revision = numbers[2];
      buildNumber = numbers[3];
   }
}
