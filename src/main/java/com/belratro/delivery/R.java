package com.belratro.delivery;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int DeepCerulean = 0x7f050300;

    public static final int background_plt = 0x7f050301;

    public static final int dark_grey = 0x7f050302;

    public static final int grey_blue = 0x7f050303;

    public static final int ic_launcher_background = 0x7f050067;

    public static final int purple = 0x7f050304;

    public static final int white = 0x7f05026a;
  }

  public static final class drawable {
    private drawable() {}

    public static final int circle = 0x7f070070;

    public static final int ic_baseline_delete_outline_24 = 0x7f070083;

    public static final int ic_launcher_foreground = 0x7f07008a;
  }

  public static final class id {
    private id() {}

    public static final int additional_attributes_codes_txt = 0x7f090047;

    public static final int additional_attributes_values_txt = 0x7f090048;

    public static final int address_info_txt = 0x7f090049;

    public static final int address_txt = 0x7f09004a;

    public static final int amount_txt = 0x7f090050;

    public static final int attribute_types_txt = 0x7f090058;

    public static final int attribute_values_txt = 0x7f090059;

    public static final int back_btn = 0x7f09005e;

    public static final int ball_image_view = 0x7f09005f;

    public static final int balls_layout = 0x7f090060;

    public static final int bigProgressBar = 0x7f090066;

    public static final int button_layout = 0x7f090071;

    public static final int buttons_card = 0x7f090072;

    public static final int circle_index_img = 0x7f09008a;

    public static final int circle_txt = 0x7f09008b;

    public static final int circle_type_img = 0x7f09008c;

    public static final int circles = 0x7f09008d;

    public static final int clear_btn = 0x7f09008e;

    public static final int client_code_txt = 0x7f090090;

    public static final int client_scroll = 0x7f090091;

    public static final int code_txt = 0x7f090097;

    public static final int collapse_past_trip_actions_btn = 0x7f090099;

    public static final int collapse_todo_trip_actions_btn = 0x7f09009a;

    public static final int collapse_weight_tab_btn = 0x7f09009b;

    public static final int collo_scrollview = 0x7f09009c;

    public static final int company_txt = 0x7f09009d;

    public static final int constraint_layout = 0x7f0900a1;

    public static final int delete_btn = 0x7f0900b5;

    public static final int description_txt = 0x7f0900b8;

    public static final int developed_by_img = 0x7f0900be;

    public static final int done_btn = 0x7f0900c7;

    public static final int enter_order_number_content = 0x7f0900df;

    public static final int error_txt = 0x7f0900e0;

    public static final int extra_description_txt = 0x7f0900e4;

    public static final int finish_wrapper = 0x7f0900ea;

    public static final int forward_btn = 0x7f0900f4;

    public static final int fragment_card = 0x7f0900f5;

    public static final int fragment_container = 0x7f0900f6;

    public static final int header = 0x7f090103;

    public static final int index_txt = 0x7f090114;

    public static final int info_txt = 0x7f090117;

    public static final int kg_value_txt = 0x7f09011e;

    public static final int linearLayout = 0x7f090127;

    public static final int linear_layout = 0x7f090128;

    public static final int link_shippingunit_btn = 0x7f090129;

    public static final int list_container = 0x7f09012b;

    public static final int load_carrier_types_txt = 0x7f09012d;

    public static final int logo_img = 0x7f09012e;

    public static final int lookup_btn = 0x7f09012f;

    public static final int lookup_progress = 0x7f090130;

    public static final int navigate_btn = 0x7f09016a;

    public static final int next_btn = 0x7f090175;

    public static final int no_trips_txt = 0x7f090178;

    public static final int ok_selected_btn = 0x7f090180;

    public static final int ok_selected_btn_holder = 0x7f090181;

    public static final int or_txt = 0x7f090186;

    public static final int order_info_card = 0x7f090187;

    public static final int order_line_code_txt = 0x7f090188;

    public static final int order_list_content = 0x7f090189;

    public static final int order_number_input = 0x7f09018a;

    public static final int order_ref_txt = 0x7f09018b;

    public static final int panic_btn = 0x7f090190;

    public static final int past_fragment_container = 0x7f090197;

    public static final int past_scrollview_container = 0x7f090198;

    public static final int past_trip_actions_tab = 0x7f090199;

    public static final int past_trip_actions_tab_txt = 0x7f09019a;

    public static final int past_trip_scrollview = 0x7f09019b;

    public static final int pauseOverlay = 0x7f09019e;

    public static final int reload_btn = 0x7f0901aa;

    public static final int reload_statuscodes_btn = 0x7f0901ab;

    public static final int save_btn = 0x7f0901b3;

    public static final int scan_barcode_btn = 0x7f0901b8;

    public static final int scan_camera_btn = 0x7f0901b9;

    public static final int scan_input = 0x7f0901ba;

    public static final int scan_input_layout = 0x7f0901bb;

    public static final int scrollview_container = 0x7f0901c3;

    public static final int selection_checkbox = 0x7f0901d0;

    public static final int send_statuscodes_btn = 0x7f0901d2;

    public static final int shipping_unit_list = 0x7f0901d5;

    public static final int shipping_unit_scroll = 0x7f0901d6;

    public static final int shippingunit_code_input = 0x7f0901d7;

    public static final int signatureLayout = 0x7f0901dc;

    public static final int signature_txt = 0x7f0901dd;

    public static final int signer_name_input = 0x7f0901de;

    public static final int signer_name_txt = 0x7f0901df;

    public static final int startNext_btn = 0x7f0901f8;

    public static final int startPauseContinue_btn = 0x7f0901f9;

    public static final int start_stop_btn = 0x7f0901fc;

    public static final int status_code_dropdown = 0x7f0901ff;

    public static final int status_code_txt = 0x7f090200;

    public static final int status_icon = 0x7f090201;

    public static final int stockproduct_txt = 0x7f090202;

    public static final int stop_btn = 0x7f090204;

    public static final int stops_container = 0x7f090205;

    public static final int sub_info_txt = 0x7f090207;

    public static final int textinput_description_input = 0x7f09022d;

    public static final int todo_fragment_container = 0x7f090237;

    public static final int todo_scrollview_container = 0x7f090238;

    public static final int todo_trip_actions_tab = 0x7f090239;

    public static final int todo_trip_actions_tab_txt = 0x7f09023a;

    public static final int todo_trip_scrollview = 0x7f09023b;

    public static final int total_weight_container = 0x7f090241;

    public static final int trip_info_card = 0x7f09024c;

    public static final int trip_number_txt = 0x7f09024d;

    public static final int txt_fragment = 0x7f09024e;

    public static final int type_txt = 0x7f09024f;

    public static final int weight_info_card = 0x7f090261;

    public static final int weight_tab = 0x7f090262;

    public static final int weight_tab_txt = 0x7f090263;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_info = 0x7f0c001d;

    public static final int activity_main = 0x7f0c001e;

    public static final int activity_order_action_detail = 0x7f0c001f;

    public static final int activity_scan = 0x7f0c0020;

    public static final int activity_sign = 0x7f0c0021;

    public static final int activity_task_detail = 0x7f0c0022;

    public static final int activity_trip = 0x7f0c0023;

    public static final int dialog_link_shipping_unit = 0x7f0c0038;

    public static final int fragment_link_shipping_unit = 0x7f0c0039;

    public static final int fragment_shipping_unit = 0x7f0c003a;

    public static final int fragment_small_stop = 0x7f0c003b;

    public static final int fragment_task = 0x7f0c003c;

    public static final int fragment_trip = 0x7f0c003d;

    public static final int fragment_trip_action = 0x7f0c003e;

    public static final int list_item = 0x7f0c0041;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_round = 0x7f0d0001;
  }

  public static final class raw {
    private raw() {}

    public static final int scan_correct = 0x7f0f0000;

    public static final int scan_error = 0x7f0f0001;
  }

  public static final class string {
    private string() {}

    public static final int L_txt = 0x7f100000;

    public static final int add_loadcarrier = 0x7f10001c;

    public static final int add_shippingunit = 0x7f10001d;

    public static final int address_info = 0x7f10001e;

    public static final int address_txt = 0x7f10001f;

    public static final int allow_partial_delivery_key = 0x7f100203;

    public static final int amount_txt = 0x7f100021;

    public static final int app_name = 0x7f100023;

    public static final int application_credentials_preference_key = 0x7f100206;

    public static final int attributes_txt = 0x7f100025;

    public static final int attributes_values_txt = 0x7f100026;

    public static final int back = 0x7f100027;

    public static final int back_txt = 0x7f100028;

    public static final int backend_domain = 0x7f10020e;

    public static final int belratro_preferences = 0x7f10020d;

    public static final int belratro_root_url = 0x7f10020f;

    public static final int camera_txt = 0x7f10002c;

    public static final int cancel_txt = 0x7f10002d;

    public static final int cannot_select_completed_stops = 0x7f10002e;

    public static final int cannot_select_multiple_tasks = 0x7f10002f;

    public static final int choose_trip_description = 0x7f100035;

    public static final int circle_description = 0x7f100036;

    public static final int clear_txt = 0x7f100038;

    public static final int color_indicator_description = 0x7f100039;

    public static final int continue_anyway_txt = 0x7f10003d;

    public static final int continue_txt = 0x7f10003e;

    public static final int credentials_file = 0x7f100200;

    public static final int delivery_trips = 0x7f100041;

    public static final int delivery_txt = 0x7f100042;

    public static final int deviceToken = 0x7f100201;

    public static final int done_txt = 0x7f100044;

    public static final int emballage_txt = 0x7f100047;

    public static final int error_failed_statuscode_fetch = 0x7f100048;

    public static final int error_missing_units = 0x7f10004a;

    public static final int error_no_trips = 0x7f10004b;

    public static final int error_shippingunit_already_present = 0x7f10004c;

    public static final int existing_shippingunit_code_input_txt = 0x7f10004d;

    public static final int extra_description_txt = 0x7f10004f;

    public static final int find_trip = 0x7f100052;

    public static final int float_format = 0x7f100054;

    public static final int info_txt = 0x7f100059;

    public static final int int_format = 0x7f10005a;

    public static final int json_trip_key = 0x7f10005c;

    public static final int kg_attribute_txt = 0x7f10005d;

    public static final int kg_attribute_value_txt = 0x7f10005e;

    public static final int kg_txt = 0x7f10005f;

    public static final int link_shippingunits_txt = 0x7f100062;

    public static final int loadcarriertype_info = 0x7f100063;

    public static final int location_upload_failed = 0x7f100064;

    public static final int logo_alt = 0x7f100065;

    public static final int name_txt = 0x7f1000ad;

    public static final int navigate_txt = 0x7f1000ae;

    public static final int next_txt = 0x7f1000af;

    public static final int no_description = 0x7f1000b1;

    public static final int no_name = 0x7f1000b2;

    public static final int no_scanner = 0x7f1000b3;

    public static final int no_status_code = 0x7f1000b4;

    public static final int no_trips_text = 0x7f1000b5;

    public static final int not_all_loadcarriers_scanned = 0x7f1000b6;

    public static final int not_all_stops_completed = 0x7f1000b7;

    public static final int notifications = 0x7f1000b8;

    public static final int ok_btn_background_description = 0x7f1000b9;

    public static final int or = 0x7f1000ba;

    public static final int order_action_detail_page_header = 0x7f1000bc;

    public static final int order_action_detail_page_header_consolidated = 0x7f1000bd;

    public static final int order_actions_types_differ = 0x7f1000be;

    public static final int order_number_txt = 0x7f1000bf;

    public static final int order_ref_txt = 0x7f1000c1;

    public static final int orders_beneath = 0x7f1000c2;

    public static final int orders_references_beneath = 0x7f1000c3;

    public static final int panic_txt = 0x7f1000c4;

    public static final int past_trip_actions = 0x7f1000c6;

    public static final int pause_txt = 0x7f1000cb;

    public static final int pickup_txt = 0x7f1000cc;

    public static final int planner_will_be_notified = 0x7f1000cd;

    public static final int planner_will_be_notified_loadcarrier = 0x7f1000ce;

    public static final int preference_file_key = 0x7f1000d0;

    public static final int preference_file_name = 0x7f100204;

    public static final int preference_host = 0x7f100209;

    public static final int preferences = 0x7f100208;

    public static final int reload = 0x7f1000d2;

    public static final int reload_statuscodes_txt = 0x7f1000d3;

    public static final int request_error_auth = 0x7f1000d4;

    public static final int request_error_network = 0x7f1000d5;

    public static final int request_error_no_results = 0x7f1000d6;

    public static final int request_error_parse = 0x7f1000d7;

    public static final int request_error_server = 0x7f1000d8;

    public static final int request_error_timeout = 0x7f1000d9;

    public static final int request_error_unknown = 0x7f1000da;

    public static final int required_delivery_scan_key = 0x7f1000db;

    public static final int root_url = 0x7f10020a;

    public static final int save_txt = 0x7f1000dc;

    public static final int saved_account_key = 0x7f1000dd;

    public static final int saved_email_key = 0x7f1000e0;

    public static final int saved_ordernumber_key = 0x7f1000e2;

    public static final int saved_organisation_key = 0x7f10020c;

    public static final int saved_token_key = 0x7f1000e6;

    public static final int scan_barcode_or_search = 0x7f1000e7;

    public static final int scan_qr_code = 0x7f1000e8;

    public static final int scan_txt = 0x7f1000e9;

    public static final int scanned_everything = 0x7f1000ea;

    public static final int search_ordernumber = 0x7f1000ec;

    public static final int send_statuscodes_txt = 0x7f1000ed;

    public static final int server_url = 0x7f100205;

    public static final int sharedpreferences_hostname = 0x7f100207;

    public static final int shippingunit_code_input_txt = 0x7f1000ee;

    public static final int shippingunit_hint = 0x7f1000ef;

    public static final int shippingunit_type_txt = 0x7f1000f0;

    public static final int shippingunits_to_scan_txt = 0x7f1000f1;

    public static final int sign = 0x7f1000f2;

    public static final int signature_txt = 0x7f1000f3;

    public static final int signed_by = 0x7f1000f4;

    public static final int start_txt = 0x7f1000f5;

    public static final int status_code_upload_failed = 0x7f1000f7;

    public static final int status_txt = 0x7f1000f8;

    public static final int statuscode_txt = 0x7f1000f9;

    public static final int stockproduct_txt = 0x7f1000fa;

    public static final int stop_txt = 0x7f1000fb;

    public static final int successful_image_upload = 0x7f1000fc;

    public static final int trip_actions_to_fullfill = 0x7f1000fd;

    public static final int trip_done = 0x7f1000fe;

    public static final int trip_fragment_info = 0x7f1000ff;

    public static final int trip_info = 0x7f100100;

    public static final int trip_must_be_started = 0x7f100101;

    public static final int trip_number_key = 0x7f100102;

    public static final int trip_page_header = 0x7f100103;

    public static final int tripnumber = 0x7f100104;

    public static final int userToken = 0x7f100202;

    public static final int user_preferences = 0x7f10020b;

    public static final int yes_stop_complete = 0x7f100109;

    public static final int yes_stop_trip = 0x7f10010a;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f130000;

    public static final int data_extraction_rules = 0x7f130001;

    public static final int provider_paths = 0x7f130002;
  }
}
