package br.com.ralrirel.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground=0x7f06001b;//activityBackground
    public static int colorPrimary=0x7f06003b;//colorPrimary
    public static int iconBackground=0x7f060077;//iconBackground
    public static int notification_icon_color=0x7f0603b3;//notification_icon_color
    public static int splashscreen_background=0x7f0603c3;//splashscreen_background
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f0900ad;//ic_launcher_background
    public static int node_modules_exporouter_assets_arrow_down=0x7f0900f6;//node_modules_exporouter_assets_arrow_down
    public static int node_modules_exporouter_assets_arrow_right=0x7f0900f7;//node_modules_exporouter_assets_arrow_right
    public static int node_modules_exporouter_assets_checkmark=0x7f0900f8;//node_modules_exporouter_assets_checkmark
    public static int node_modules_exporouter_assets_error=0x7f0900f9;//node_modules_exporouter_assets_error
    public static int node_modules_exporouter_assets_file=0x7f0900fa;//node_modules_exporouter_assets_file
    public static int node_modules_exporouter_assets_forward=0x7f0900fb;//node_modules_exporouter_assets_forward
    public static int node_modules_exporouter_assets_pkg=0x7f0900fc;//node_modules_exporouter_assets_pkg
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon=0x7f0900fd;//node_modules_exporouter_assets_reactnavigation_elements_backicon
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask=0x7f0900fe;//node_modules_exporouter_assets_reactnavigation_elements_backiconmask
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon=0x7f0900ff;//node_modules_exporouter_assets_reactnavigation_elements_clearicon
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon=0x7f090100;//node_modules_exporouter_assets_reactnavigation_elements_closeicon
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon=0x7f090101;//node_modules_exporouter_assets_reactnavigation_elements_searchicon
    public static int node_modules_exporouter_assets_sitemap=0x7f090102;//node_modules_exporouter_assets_sitemap
    public static int node_modules_exporouter_assets_unmatched=0x7f090103;//node_modules_exporouter_assets_unmatched
    public static int notification_icon=0x7f09010b;//notification_icon
    public static int rn_edit_text_material=0x7f090116;//rn_edit_text_material
    public static int splashscreen_logo=0x7f090118;//splashscreen_logo
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0b004d;//react_native_dev_server_port
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0f0000;//ic_launcher
    public static int ic_launcher_background=0x7f0f0001;//ic_launcher_background
    public static int ic_launcher_foreground=0x7f0f0002;//ic_launcher_foreground
    public static int ic_launcher_monochrome=0x7f0f0003;//ic_launcher_monochrome
    public static int ic_launcher_round=0x7f0f0004;//ic_launcher_round
  }

  public static final class raw {
    private raw() {}

    public static int keep=0x7f110001;//keep
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f110002;//node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f110003;//node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons
    public static int node_modules_expogooglefonts_ibmplexmono_400regular_ibmplexmono_400regular=0x7f110004;//node_modules_expogooglefonts_ibmplexmono_400regular_ibmplexmono_400regular
    public static int node_modules_expogooglefonts_ibmplexmono_500medium_ibmplexmono_500medium=0x7f110005;//node_modules_expogooglefonts_ibmplexmono_500medium_ibmplexmono_500medium
    public static int node_modules_expogooglefonts_ibmplexmono_600semibold_ibmplexmono_600semibold=0x7f110006;//node_modules_expogooglefonts_ibmplexmono_600semibold_ibmplexmono_600semibold
    public static int node_modules_expogooglefonts_ibmplexsans_400regular_ibmplexsans_400regular=0x7f110007;//node_modules_expogooglefonts_ibmplexsans_400regular_ibmplexsans_400regular
    public static int node_modules_expogooglefonts_ibmplexsans_500medium_ibmplexsans_500medium=0x7f110008;//node_modules_expogooglefonts_ibmplexsans_500medium_ibmplexsans_500medium
    public static int node_modules_expogooglefonts_ibmplexsans_600semibold_ibmplexsans_600semibold=0x7f110009;//node_modules_expogooglefonts_ibmplexsans_600semibold_ibmplexsans_600semibold
    public static int node_modules_expogooglefonts_ibmplexsans_700bold_ibmplexsans_700bold=0x7f11000a;//node_modules_expogooglefonts_ibmplexsans_700bold_ibmplexsans_700bold
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular=0x7f11000b;//node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular
  }

  public static final class string {
    private string() {}

    public static int api_base_url=0x7f120152;//api_base_url
    public static int app_name=0x7f12001f;//app_name
    public static int expo_splash_screen_resize_mode=0x7f120075;//expo_splash_screen_resize_mode
    public static int expo_system_ui_user_interface_style=0x7f120076;//expo_system_ui_user_interface_style
    public static int react_native_dev_server_ip=0x7f120151;//react_native_dev_server_ip
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f13000d;//AppTheme
    public static int Theme_App_SplashScreen=0x7f13026a;//Theme_App_SplashScreen
  }
}
