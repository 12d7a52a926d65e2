package cl.dalbelor.till;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_till = 0x7f040000;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f080000;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f090000;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0b0000;
    public static int device_filter = 0x7f0b0001;
    public static int network_local = 0x7f0b0002;
    public static int network_production = 0x7f0b0003;
    public static int network_test = 0x7f0b0004;

    private xml() {}
  }
}
