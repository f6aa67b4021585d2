/*
 * Fifty-four int compile-time constants, inlined into each reading class, so value edits need
 * those classes rebuilt. Fields sort by name string, the values are pairwise distinct, and they
 * range from 2131296436 (ID_1) to 2131297421 (ID_6).
 */
package app.resources;

/**
 * Shares its simple name with app.history.Ids, so a class using both must qualify at least one by
 * package.
 */
public abstract class Ids
{
  public static final int ID_1 = 2131296436;
  /**
   * ID_10 sits after ID_1 because of string ordering; a new ID_55 would follow ID_54 and precede
   * ID_6.
   */
  public static final int ID_10 = 2131296875;
  public static final int ID_11 = 2131296490;
  public static final int ID_12 = 2131296882;
  public static final int ID_13 = 2131296505;
  public static final int ID_14 = 2131296878;
  public static final int ID_15 = 2131296570;
  public static final int ID_16 = 2131296888;
  public static final int ID_17 = 2131296572;
  public static final int ID_18 = 2131296897;
  public static final int ID_19 = 2131296573;
  public static final int ID_2 = 2131296872;
  public static final int ID_20 = 2131296896;
  public static final int ID_21 = 2131296650;
  public static final int ID_22 = 2131296899;
  public static final int ID_23 = 2131296728;
  public static final int ID_24 = 2131296898;
  public static final int ID_25 = 2131296814;
  public static final int ID_26 = 2131296901;
  public static final int ID_27 = 2131296815;
  public static final int ID_28 = 2131296900;
  public static final int ID_29 = 2131296816;
  /**
   * Value order ignores suffix order: ID_3 is 2131297365 while ID_7 is only 2131296464.
   */
  public static final int ID_3 = 2131297365;
  public static final int ID_30 = 2131297154;
  public static final int ID_31 = 2131296819;
  public static final int ID_32 = 2131297188;
  public static final int ID_33 = 2131296822;
  public static final int ID_34 = 2131296884;
  public static final int ID_35 = 2131296823;
  public static final int ID_36 = 2131297363;
  public static final int ID_37 = 2131296825;
  public static final int ID_38 = 2131296870;
  public static final int ID_39 = 2131296833;
  public static final int ID_4 = 2131297366;
  public static final int ID_40 = 2131296871;
  public static final int ID_41 = 2131296855;
  public static final int ID_42 = 2131297357;
  public static final int ID_43 = 2131296857;
  public static final int ID_44 = 2131297187;
  public static final int ID_45 = 2131296858;
  public static final int ID_46 = 2131297358;
  public static final int ID_47 = 2131296859;
  /**
   * ID_48, ID_50, ID_36, ID_52, ID_3 and ID_4 take the consecutive values 2131297361 to
   * 2131297366.
   */
  public static final int ID_48 = 2131297361;
  public static final int ID_49 = 2131296860;
  public static final int ID_5 = 2131297404;
  public static final int ID_50 = 2131297362;
  public static final int ID_51 = 2131296867;
  public static final int ID_52 = 2131297364;
  public static final int ID_53 = 2131296868;
  public static final int ID_54 = 2131296869;
  /**
   * ID_6 holds the largest value here, 2131297421, though ID_54 is the highest suffix.
   */
  public static final int ID_6 = 2131297421;
  public static final int ID_7 = 2131296464;
  public static final int ID_8 = 2131296877;
  public static final int ID_9 = 2131296472;
}
