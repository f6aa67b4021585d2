/*
 * Sixty-two int compile-time constants, each copied into the classes that read it, so editing a
 * value requires recompiling them. Fields are listed in string order of their names and every
 * value is distinct, ranging from 2131165280 (ID_1) to 2131165927 (ID_14).
 */
package app.resources;

public abstract class Dimens
{
  public static final int ID_1 = 2131165280;
  /**
   * ID_10 follows ID_1 because names sort as strings; by the same rule a new ID_63 would go
   * between ID_62 and ID_7.
   */
  public static final int ID_10 = 2131165912;
  /**
   * ID_11 through ID_14 are consecutive values, 2131165924 to 2131165927.
   */
  public static final int ID_11 = 2131165924;
  public static final int ID_12 = 2131165925;
  public static final int ID_13 = 2131165926;
  public static final int ID_14 = 2131165927;
  /**
   * Suffix order is not value order: ID_15 is 2131165281, just above ID_1, yet ID_2 is 2131165730.
   */
  public static final int ID_15 = 2131165281;
  public static final int ID_16 = 2131165732;
  public static final int ID_17 = 2131165286;
  public static final int ID_18 = 2131165731;
  public static final int ID_19 = 2131165287;
  public static final int ID_2 = 2131165730;
  public static final int ID_20 = 2131165734;
  public static final int ID_21 = 2131165289;
  public static final int ID_22 = 2131165733;
  public static final int ID_23 = 2131165290;
  public static final int ID_24 = 2131165739;
  public static final int ID_25 = 2131165294;
  public static final int ID_26 = 2131165747;
  public static final int ID_27 = 2131165298;
  public static final int ID_28 = 2131165740;
  public static final int ID_29 = 2131165299;
  public static final int ID_3 = 2131165835;
  public static final int ID_30 = 2131165750;
  public static final int ID_31 = 2131165304;
  public static final int ID_32 = 2131165748;
  public static final int ID_33 = 2131165319;
  public static final int ID_34 = 2131165789;
  public static final int ID_35 = 2131165320;
  public static final int ID_36 = 2131165788;
  public static final int ID_37 = 2131165326;
  public static final int ID_38 = 2131165791;
  public static final int ID_39 = 2131165360;
  public static final int ID_4 = 2131165837;
  public static final int ID_40 = 2131165796;
  public static final int ID_41 = 2131165364;
  public static final int ID_42 = 2131165735;
  public static final int ID_43 = 2131165415;
  public static final int ID_44 = 2131165812;
  public static final int ID_45 = 2131165417;
  public static final int ID_46 = 2131165728;
  public static final int ID_47 = 2131165419;
  public static final int ID_48 = 2131165729;
  public static final int ID_49 = 2131165420;
  public static final int ID_5 = 2131165855;
  public static final int ID_50 = 2131165797;
  public static final int ID_51 = 2131165507;
  public static final int ID_52 = 2131165795;
  public static final int ID_53 = 2131165710;
  public static final int ID_54 = 2131165809;
  public static final int ID_55 = 2131165711;
  public static final int ID_56 = 2131165810;
  public static final int ID_57 = 2131165712;
  public static final int ID_58 = 2131165811;
  public static final int ID_59 = 2131165718;
  public static final int ID_6 = 2131165866;
  public static final int ID_60 = 2131165813;
  /**
   * ID_61, ID_62, ID_46, ID_48 and ID_2 hold the consecutive values 2131165726 to 2131165730.
   */
  public static final int ID_61 = 2131165726;
  public static final int ID_62 = 2131165727;
  public static final int ID_7 = 2131165867;
  public static final int ID_8 = 2131165868;
  /**
   * Every literal here stays below Integer.MAX_VALUE, 2147483647; an int literal above it would
   * fail to compile.
   */
  public static final int ID_9 = 2131165900;
}
