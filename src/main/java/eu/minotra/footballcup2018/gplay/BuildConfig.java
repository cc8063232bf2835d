package eu.minotra.footballcup2018.gplay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.minotra.footballcup2018.gplay";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.28";
  public static final int VERSION_CODE = 169;
}
