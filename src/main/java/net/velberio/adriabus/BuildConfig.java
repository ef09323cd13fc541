package net.velberio.adriabus;

public final class BuildConfig {
  public static final String APPLICATION_ID = "net.velberio.adriabus";
  public static final String VERSION_NAME = "6.27.7";
}
