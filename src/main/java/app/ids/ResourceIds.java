/*
 * Holds three fixed integer resource id constants for shared lookup.
 */
package app.ids;

/** 资源 id 常量 */
public abstract class ResourceIds {

    public static final int ID_FIRST  = 0x7f0903b6;

    public static final int ID_SECOND = 0x7f0903b8;

    public static final int ID_THIRD  = 0x7f0903b9;
}
