package com.priretor.salesapp;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int slide_down = 2130772012;

        public static final int slide_left = 2130772013;

        public static final int slide_right = 2130772014;

        public static final int slide_up = 2130772015;

        private anim() {
        }
    }

    public static final class array {
        public static final int gradient_colors = 2130903040;

        public static final int months_array = 2130903041;

        private array() {
        }
    }

    public static final class attr {
        public static final int calendar = 2130968724;

        public static final int colorOne = 2130968829;

        public static final int colorThree = 2130968861;

        public static final int colorTwo = 2130968862;

        public static final int data = 2130968921;

        public static final int endIconMode = 2130968980;

        public static final int header_title = 2130969087;

        public static final int isDecimal = 2130969129;

        public static final int isNumeric = 2130969134;

        public static final int maskSpecs_animationDuration = 2130969271;

        public static final int maskSpecs_dropOff = 2130969272;

        public static final int maskSpecs_intensity = 2130969273;

        public static final int maskSpecs_maskColor = 2130969274;

        public static final int maskSpecs_maskMode = 2130969275;

        public static final int maskSpecs_startDelayed = 2130969276;

        public static final int startAnimation = 2130969525;

        public static final int startIconDrawable = 2130969528;

        public static final int subtitle = 2130969553;

        public static final int title = 2130969680;

        private attr() {
        }
    }

    public static final class color {
        public static final int app_logo_background = 2131099677;

        public static final int background = 2131099678;

        public static final int black = 2131099683;

        public static final int black_a25 = 2131099684;

        public static final int black_a38 = 2131099685;

        public static final int black_a50 = 2131099686;

        public static final int black_a75 = 2131099687;

        public static final int error = 2131099755;

        public static final int error_200 = 2131099756;

        public static final int grey = 2131099761;

        public static final int primary = 2131100420;

        public static final int primary_dark = 2131100421;

        public static final int primary_light = 2131100424;

        public static final int secondary = 2131100433;

        public static final int secondary_dark = 2131100434;

        public static final int secondary_light = 2131100435;

        public static final int transparent = 2131100448;

        public static final int white = 2131100449;

        public static final int white_a25 = 2131100450;

        public static final int white_a50 = 2131100451;

        public static final int white_a75 = 2131100452;

        private color() {
        }
    }

    public static final class drawable {
        public static final int app_logo = 2131230839;

        public static final int icon_add = 2131230894;

        public static final int icon_calendar = 2131230895;

        public static final int icon_check_in = 2131230896;

        public static final int icon_check_out = 2131230897;

        public static final int icon_comment = 2131230898;

        public static final int icon_dashboard = 2131230899;

        public static final int icon_document = 2131230900;

        public static final int icon_down = 2131230901;

        public static final int icon_download = 2131230902;

        public static final int icon_edit = 2131230903;

        public static final int icon_eye = 2131230904;

        public static final int icon_group = 2131230905;

        public static final int icon_light_off = 2131230906;

        public static final int icon_light_on = 2131230907;

        public static final int icon_logout = 2131230908;

        public static final int icon_menu = 2131230909;

        public static final int icon_more = 2131230910;

        public static final int icon_no_network = 2131230911;

        public static final int icon_password = 2131230912;

        public static final int icon_person = 2131230913;

        public static final int icon_print = 2131230914;

        public static final int icon_qr = 2131230915;

        public static final int icon_route = 2131230916;

        public static final int icon_sales = 2131230917;

        public static final int icon_save = 2131230918;

        public static final int icon_scan = 2131230919;

        public static final int icon_search = 2131230920;

        public static final int icon_settings = 2131230921;

        public static final int icon_sync = 2131230922;

        public static final int rounded_dialog_background = 2131230996;

        public static final int shimmer_app_logo = 2131230997;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_button = 2131296311;

        public static final int address = 2131296325;

        public static final int address_bill_to = 2131296326;

        public static final int address_bill_to_title = 2131296327;

        public static final int address_delivery_to = 2131296328;

        public static final int address_delivery_to_title = 2131296329;

        public static final int app_logo = 2131296338;

        public static final int app_status = 2131296339;

        public static final int app_version = 2131296340;

        public static final int application_card = 2131296341;

        public static final int application_title = 2131296342;

        public static final int auto_complete_text_view = 2131296350;

        public static final int b_n_w_card = 2131296351;

        public static final int b_n_w_title = 2131296352;

        public static final int balance = 2131296353;

        public static final int balance_layout = 2131296354;

        public static final int balance_progress = 2131296355;

        public static final int balance_title = 2131296356;

        public static final int batch = 2131296359;

        public static final int batch_title = 2131296360;

        public static final int before_tax_amt = 2131296361;

        public static final int before_tax_amt_title = 2131296362;

        public static final int branch = 2131296368;

        public static final int calendar_button = 2131296370;

        public static final int cancel_button = 2131296371;

        public static final int card_view = 2131296372;

        public static final int chart = 2131296380;

        public static final int check_in_button = 2131296381;

        public static final int check_out_button = 2131296382;

        public static final int code = 2131296391;

        public static final int code_title = 2131296392;

        public static final int col_1 = 2131296393;

        public static final int comment_button = 2131296395;

        public static final int company = 2131296396;

        public static final int contact = 2131296399;

        public static final int contact_layout = 2131296400;

        public static final int contact_person = 2131296401;

        public static final int contact_person_title = 2131296402;

        public static final int contact_title = 2131296403;

        public static final int content = 2131296405;

        public static final int credit_blocked = 2131296412;

        public static final int customer_address_bill_to = 2131296415;

        public static final int customer_address_delivery_to = 2131296416;

        public static final int customer_card = 2131296417;

        public static final int customer_code = 2131296418;

        public static final int customer_contact = 2131296419;

        public static final int customer_list = 2131296420;

        public static final int customer_name = 2131296421;

        public static final int customer_name_bill_to = 2131296422;

        public static final int customer_name_delivery_to = 2131296423;

        public static final int customer_title = 2131296424;

        public static final int dashboard = 2131296427;

        public static final int dashboard_layout = 2131296428;

        public static final int data = 2131296429;

        public static final int data_color = 2131296430;

        public static final int date = 2131296431;

        public static final int date_card_view = 2131296432;

        public static final int day_of_week = 2131296434;

        public static final int delete = 2131296439;

        public static final int delivery_date = 2131296440;

        public static final int discount_1 = 2131296453;

        public static final int discount_2 = 2131296454;

        public static final int discount_amount = 2131296455;

        public static final int divider = 2131296457;

        public static final int document_date = 2131296458;

        public static final int document_icon = 2131296459;

        public static final int document_number = 2131296460;

        public static final int draft_order = 2131296461;

        public static final int draft_text = 2131296462;

        public static final int drawer_layout = 2131296469;

        public static final int duplicate = 2131296471;

        public static final int edit_button = 2131296476;

        public static final int expiry_date = 2131296489;

        public static final int filter_range = 2131296495;

        public static final int footer = 2131296504;

        public static final int fragment_container = 2131296506;

        public static final int general_card = 2131296509;

        public static final int general_group = 2131296510;

        public static final int general_title = 2131296511;

        public static final int header_layout = 2131296519;

        public static final int image_card = 2131296533;

        public static final int internal_remark = 2131296536;

        public static final int login_card = 2131296554;

        public static final int logout = 2131296555;

        public static final int logout_group = 2131296556;

        public static final int message = 2131296582;

        public static final int multiply = 2131296615;

        public static final int name = 2131296616;

        public static final int name_bill_to = 2131296617;

        public static final int name_bill_to_title = 2131296618;

        public static final int name_delivery_to = 2131296619;

        public static final int name_delivery_to_title = 2131296620;

        public static final int navigation_view = 2131296628;

        public static final int no_data = 2131296631;

        public static final int no_item_frame = 2131296632;

        public static final int no_item_text = 2131296633;

        public static final int no_network_frame = 2131296634;

        public static final int others_group = 2131296656;

        public static final int others_title = 2131296657;

        public static final int password = 2131296666;

        public static final int price_group = 2131296676;

        public static final int price_group_title = 2131296677;

        public static final int print_button = 2131296678;

        public static final int print_customer_button = 2131296679;

        public static final int printer_card = 2131296680;

        public static final int printer_paper_size = 2131296681;

        public static final int printer_selection = 2131296682;

        public static final int printer_setting_button = 2131296683;

        public static final int printer_title = 2131296684;

        public static final int profile_email = 2131296685;

        public static final int profile_image = 2131296686;

        public static final int profile_name = 2131296687;

        public static final int progress_bar = 2131296688;

        public static final int progress_frame = 2131296690;

        public static final int purchase_order_number = 2131296692;

        public static final int qr = 2131296693;

        public static final int qr_code = 2131296694;

        public static final int quantity = 2131296695;

        public static final int quantity_layout = 2131296696;

        public static final int quantity_title = 2131296697;

        public static final int reason_code = 2131296700;

        public static final int recycler_view = 2131296702;

        public static final int remark = 2131296703;

        public static final int return_document_printing = 2131296705;

        public static final int return_order = 2131296706;

        public static final int route = 2131296713;

        public static final int row_1 = 2131296714;

        public static final int sales_document_printing = 2131296716;

        public static final int sales_group = 2131296717;

        public static final int sales_order = 2131296718;

        public static final int sales_title = 2131296719;

        public static final int scan_icon = 2131296724;

        public static final int screen = 2131296725;

        public static final int search = 2131296731;

        public static final int search_layout = 2131296738;

        public static final int settings = 2131296746;

        public static final int sign_in_button = 2131296751;

        public static final int src_atop = 2131296766;

        public static final int src_in = 2131296767;

        public static final int status = 2131296776;

        public static final int stock_balance = 2131296777;

        public static final int stock_balance_title = 2131296778;

        public static final int stock_code = 2131296779;

        public static final int stock_info_card = 2131296780;

        public static final int stock_info_title = 2131296781;

        public static final int stock_name = 2131296782;

        public static final int subtitle = 2131296787;

        public static final int swipe_refresh_layout = 2131296788;

        public static final int tab_layout = 2131296790;

        public static final int tax_amt = 2131296804;

        public static final int tax_amt_title = 2131296805;

        public static final int tax_card = 2131296806;

        public static final int tax_code = 2131296807;

        public static final int tax_percentage = 2131296808;

        public static final int tax_title = 2131296809;

        public static final int text_input_edit_text = 2131296817;

        public static final int text_input_layout = 2131296820;

        public static final int title = 2131296829;

        public static final int toolbar = 2131296833;

        public static final int toolbar_layout = 2131296834;

        public static final int total_amount = 2131296837;

        public static final int total_amount_title = 2131296838;

        public static final int total_amt = 2131296839;

        public static final int total_amt_title = 2131296840;

        public static final int total_disc_amt = 2131296841;

        public static final int total_disc_amt_title = 2131296842;

        public static final int total_discount = 2131296843;

        public static final int total_discount_title = 2131296844;

        public static final int total_item = 2131296845;

        public static final int total_item_title = 2131296846;

        public static final int total_quantity = 2131296847;

        public static final int total_quantity_card = 2131296848;

        public static final int total_quantity_title = 2131296849;

        public static final int total_tax = 2131296850;

        public static final int total_tax_title = 2131296851;

        public static final int unit_of_measurement = 2131296866;

        public static final int unit_price = 2131296867;

        public static final int uom = 2131296869;

        public static final int uom_dropdown = 2131296870;

        public static final int use_draft_button = 2131296873;

        public static final int username = 2131296874;

        public static final int value_layout = 2131296875;

        public static final int view_balance = 2131296876;

        public static final int viewpager = 2131296882;

        public static final int warehouse = 2131296885;

        public static final int web_view = 2131296886;

        public static final int welcome_title = 2131296887;

        public static final int zxing_barcode_scanner = 2131296895;

        public static final int zxing_barcode_surface = 2131296896;

        public static final int zxing_status_view = 2131296905;

        public static final int zxing_viewfinder_view = 2131296906;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_customer = 2131492892;

        public static final int activity_document = 2131492893;

        public static final int activity_login = 2131492894;

        public static final int activity_main = 2131492895;

        public static final int activity_scan = 2131492896;

        public static final int activity_splash = 2131492897;

        public static final int activity_stock_item = 2131492898;

        public static final int activity_stock_item_balance = 2131492899;

        public static final int activity_web = 2131492900;

        public static final int chart_bar = 2131492901;

        public static final int chart_card = 2131492902;

        public static final int chart_line = 2131492903;

        public static final int chart_marker_view = 2131492904;

        public static final int chart_pie = 2131492905;

        public static final int dialog_generic = 2131492922;

        public static final int dialog_printer = 2131492923;

        public static final int dialog_qr_code = 2131492924;

        public static final int dialog_search = 2131492925;

        public static final int dialog_stock_balance = 2131492926;

        public static final int fragment_customer_info = 2131492927;

        public static final int fragment_dashboard = 2131492928;

        public static final int fragment_info = 2131492929;

        public static final int fragment_route = 2131492930;

        public static final int fragment_search_listing = 2131492931;

        public static final int fragment_search_listing_w_toolbar = 2131492932;

        public static final int fragment_settings = 2131492933;

        public static final int fragment_stock_items = 2131492934;

        public static final int fragment_view_balance_listing = 2131492935;

        public static final int list_customer = 2131492938;

        public static final int list_document_header = 2131492939;

        public static final int list_document_item = 2131492940;

        public static final int list_selected_stock_item = 2131492941;

        public static final int list_site = 2131492942;

        public static final int list_stock_balance_batch_item = 2131492943;

        public static final int list_stock_balance_item = 2131492944;

        public static final int list_stock_item = 2131492945;

        public static final int material_dropdown = 2131492958;

        public static final int material_edit_text = 2131492959;

        public static final int modal_draft = 2131492967;

        public static final int navigation_header = 2131493000;

        public static final int qr_scanner = 2131493007;

        private layout() {
        }
    }

    public static final class menu {
        public static final int document_item_menu = 2131623936;

        public static final int document_menu = 2131623937;

        public static final int navigation_menu = 2131623938;

        public static final int toolbar_menu = 2131623939;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int app_logo = 2131689472;

        public static final int app_logo_foreground = 2131689473;

        public static final int app_logo_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886108;

        public static final int app_status = 2131886109;

        public static final int app_version = 2131886110;

        public static final int char_count_58 = 2131886125;

        public static final int char_count_80 = 2131886126;

        public static final int col_2_1_58 = 2131886131;

        public static final int col_2_1_80 = 2131886132;

        public static final int col_2_2_58 = 2131886133;

        public static final int col_2_2_80 = 2131886134;

        public static final int col_3_1_58 = 2131886135;

        public static final int col_3_1_58_2 = 2131886136;

        public static final int col_3_1_80 = 2131886137;

        public static final int col_3_1_80_2 = 2131886138;

        public static final int col_3_2_58 = 2131886139;

        public static final int col_3_2_58_2 = 2131886140;

        public static final int col_3_2_80 = 2131886141;

        public static final int col_3_2_80_2 = 2131886142;

        public static final int col_3_3_58 = 2131886143;

        public static final int col_3_3_58_2 = 2131886144;

        public static final int col_3_3_80 = 2131886145;

        public static final int col_3_3_80_2 = 2131886146;

        public static final int col_4_1_58 = 2131886147;

        public static final int col_4_1_80 = 2131886148;

        public static final int col_4_2_58 = 2131886149;

        public static final int col_4_2_80 = 2131886150;

        public static final int col_4_3_58 = 2131886151;

        public static final int col_4_3_80 = 2131886152;

        public static final int col_4_4_58 = 2131886153;

        public static final int col_4_4_80 = 2131886154;

        public static final int divider_58 = 2131886174;

        public static final int divider_80 = 2131886175;

        public static final int logo_shared_element_name = 2131886193;

        public static final int qr_code_width_58 = 2131886299;

        public static final int qr_code_width_80 = 2131886300;

        public static final int server_api = 2131886305;

        public static final int server_url = 2131886306;

        public static final int session_token = 2131886307;

        public static final int shared_preference = 2131886308;

        public static final int sqlite = 2131886311;

        private string() {
        }
    }

    public static final class style {
        public static final int AlertDialog_App_Title_Text = 2131951616;

        public static final int TextAppearance_App_Caption = 2131952020;

        public static final int ThemeOverlay_App_AlertDialog = 2131952249;

        public static final int ThemeOverlay_App_Calendar = 2131952250;

        public static final int Theme_App_BottomSheetDialog = 2131952141;

        public static final int Theme_App_NoActionBar = 2131952142;

        public static final int Theme_PCartFramework = 2131952248;

        public static final int Widget_App_BottomSheet_Modal = 2131952365;

        public static final int Widget_App_BottomSheet_Modal_Card = 2131952366;

        public static final int Widget_App_BottomSheet_Modal_Card_ShapeAppearanceOverlay = 2131952367;

        public static final int Widget_App_Button = 2131952368;

        public static final int Widget_App_Button_Negative = 2131952369;

        public static final int Widget_App_Button_Positive = 2131952370;

        public static final int Widget_App_CardView = 2131952371;

        public static final int Widget_App_CardView_TopCornered = 2131952372;

        public static final int Widget_App_TextButton = 2131952373;

        public static final int Widget_App_TextInputLayout = 2131952374;

        public static final int Widget_App_TextInputLayout_ExposedDropdownMenu = 2131952375;

        private style() {
        }
    }

    public static final class styleable {
        public static final int BarChart_title = 0;

        public static final int Chart_title = 0;

        public static final int DashboardCard_colorOne = 0;

        public static final int DashboardCard_colorThree = 1;

        public static final int DashboardCard_colorTwo = 2;

        public static final int DashboardCard_data = 3;

        public static final int DashboardCard_header_title = 4;

        public static final int DashboardCard_subtitle = 5;

        public static final int GradientTextView_colorOne = 0;

        public static final int GradientTextView_colorThree = 1;

        public static final int GradientTextView_colorTwo = 2;

        public static final int LineChart_title = 0;

        public static final int MaterialDropdown_android_enabled = 0;

        public static final int MaterialDropdown_android_hint = 5;

        public static final int MaterialDropdown_android_text = 4;

        public static final int MaterialDropdown_android_textColor = 3;

        public static final int MaterialDropdown_android_textSize = 1;

        public static final int MaterialDropdown_android_textStyle = 2;

        public static final int MaterialEditText_android_enabled = 0;

        public static final int MaterialEditText_android_hint = 5;

        public static final int MaterialEditText_android_imeOptions = 8;

        public static final int MaterialEditText_android_inputType = 7;

        public static final int MaterialEditText_android_maxLines = 6;

        public static final int MaterialEditText_android_text = 4;

        public static final int MaterialEditText_android_textColor = 3;

        public static final int MaterialEditText_android_textSize = 1;

        public static final int MaterialEditText_android_textStyle = 2;

        public static final int MaterialEditText_calendar = 9;

        public static final int MaterialEditText_endIconMode = 10;

        public static final int MaterialEditText_isDecimal = 11;

        public static final int MaterialEditText_isNumeric = 12;

        public static final int MaterialEditText_startIconDrawable = 13;

        public static final int PieChart_title = 0;

        public static final int ShimmerImageView_maskSpecs_animationDuration = 0;

        public static final int ShimmerImageView_maskSpecs_dropOff = 1;

        public static final int ShimmerImageView_maskSpecs_intensity = 2;

        public static final int ShimmerImageView_maskSpecs_maskColor = 3;

        public static final int ShimmerImageView_maskSpecs_maskMode = 4;

        public static final int ShimmerImageView_maskSpecs_startDelayed = 5;

        public static final int ShimmerImageView_startAnimation = 6;

        public static final int[] BarChart = new int[] {
                2130969680
        };

        public static final int[] Chart = new int[] {
                2130969680
        };

        public static final int[] DashboardCard = new int[] {
                2130968829,
                2130968861,
                2130968862,
                2130968921,
                2130969087,
                2130969553
        };

        public static final int[] GradientTextView = new int[] {
                2130968829,
                2130968861,
                2130968862
        };

        public static final int[] LineChart = new int[] {
                2130969680
        };

        public static final int[] MaterialDropdown = new int[] {
                16842766,
                16842901,
                16842903,
                16842904,
                16843087,
                16843088
        };

        public static final int[] MaterialEditText = new int[] {
                16842766,
                16842901,
                16842903,
                16842904,
                16843087,
                16843088,
                16843091,
                16843296,
                16843364,
                2130968724,
                2130968980,
                2130969129,
                2130969134,
                2130969528
        };

        public static final int[] PieChart = new int[] {
                2130969680
        };

        public static final int[] ShimmerImageView = new int[] {
                2130969271,
                2130969272,
                2130969273,
                2130969274,
                2130969275,
                2130969276,
                2130969525
        };

        private styleable() {
        }
    }

    public static final class xml {
        public static final int data_extraction_rules = 2132082688;

        private xml() {
        }
    }
}
