package com.example.filetransfer;

public final class R {
  private R() {}

  public static final class color {
    public static int app_background = 2131034141;

    public static int app_border = 2131034142;

    public static int app_divider = 2131034143;

    public static int app_surface = 2131034144;

    public static int app_surface_card = 2131034145;

    public static int app_surface_elevated = 2131034146;

    public static int app_text_hint = 2131034147;

    public static int app_text_primary = 2131034148;

    public static int app_text_secondary = 2131034149;

    public static int bg_dark = 2131034154;

    public static int brand_green = 2131034155;

    public static int brand_green_dark = 2131034156;

    public static int brand_green_subtle = 2131034157;

    public static int btn_download = 2131034164;

    public static int btn_scan = 2131034165;

    public static int btn_secondary = 2131034166;

    public static int purple_500 = 2131034884;

    public static int purple_700 = 2131034885;

    public static int surface_dark = 2131034892;

    public static int white = 2131034901;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 2131165328;

    private drawable() {}
  }

  public static final class id {
    public static int availableFilesList = 2131230807;

    public static int barcode_scanner = 2131230808;

    public static int cancelDownloadButton = 2131230823;

    public static int cancelUploadButton = 2131230824;

    public static int checkPinButton = 2131230835;

    public static int confirmDownloadButton = 2131230847;

    public static int copyPinButton = 2131230856;

    public static int fileInfoArea = 2131230910;

    public static int fileInfoName = 2131230911;

    public static int generatedPinText = 2131230928;

    public static int globalSection = 2131230931;

    public static int ipAddressInput = 2131230957;

    public static int localFetchButton = 2131230972;

    public static int localSection = 2131230973;

    public static int localSendButton = 2131230974;

    public static int modeGlobal = 2131231004;

    public static int modeLocal = 2131231005;

    public static int modeToggle = 2131231006;

    public static int pairingCodeInput = 2131231077;

    public static int pinInput = 2131231089;

    public static int pinResultArea = 2131231090;

    public static int progressBar = 2131231094;

    public static int progressPercent = 2131231095;

    public static int qrArea = 2131231098;

    public static int qrCodeImage = 2131231099;

    public static int scanQrButton = 2131231115;

    public static int selectFileButton = 2131231132;

    public static int sharePinButton = 2131231136;

    public static int showQrToggle = 2131231142;

    public static int statusText = 2131231171;

    private id() {}
  }

  public static final class layout {
    public static int activity_capture = 2131427356;

    public static int activity_main = 2131427357;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int cloud_url = 2131689520;

    private string() {}
  }

  public static final class style {
    public static int Theme_FileTransfer = 2131755559;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int network_security_config = 2131886082;

    private xml() {}
  }
}
