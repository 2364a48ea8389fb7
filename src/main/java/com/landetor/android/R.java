package com.landetor.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int bits=0x7f010000;
        public static final int pagesize=0x7f010001;
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int add_contact=0x7f020001;
        public static final int back=0x7f020002;
        public static final int background_adapter_even=0x7f020003;
        public static final int background_adapter_odd=0x7f020004;
        public static final int black_cursor=0x7f020005;
        public static final int btn_check_buttonless_off=0x7f020006;
        public static final int btn_check_buttonless_on=0x7f020007;
        public static final int button_rounded_corner=0x7f020008;
        public static final int chat_background=0x7f020009;
        public static final int check=0x7f02000a;
        public static final int circle_rounded_corner=0x7f02000b;
        public static final int clear=0x7f02000c;
        public static final int clear_message=0x7f02000d;
        public static final int clear_selection=0x7f02000e;
        public static final int copy=0x7f02000f;
        public static final int copy_copy=0x7f020010;
        public static final int delete=0x7f020011;
        public static final int delete_database=0x7f020012;
        public static final int delete_database_=0x7f020013;
        public static final int double_tick=0x7f020014;
        public static final int down=0x7f020015;
        public static final int encrypted_message=0x7f020016;
        public static final int encrypted_message_1=0x7f020017;
        public static final int encrypted_message_copy=0x7f020018;
        public static final int fail=0x7f020019;
        public static final int footer_background=0x7f02001a;
        public static final int forward=0x7f02001b;
        public static final int heading_rounded_corner=0x7f02001c;
        public static final int ic_action_forward=0x7f02001d;
        public static final int ic_backward_white_24dp=0x7f02001e;
        public static final int ic_backward_white_24dp_copy=0x7f02001f;
        public static final int ic_cab_done_holo_light=0x7f020020;
        public static final int ic_forward_white_24dp=0x7f020021;
        public static final int ic_send_sms_secure=0x7f020022;
        public static final int icon=0x7f020023;
        public static final int icon_small=0x7f020024;
        public static final int lock=0x7f020025;
        public static final int lock_copy=0x7f020026;
        public static final int main_frag_transparent_rounded_corner=0x7f020027;
        public static final int message_display_heading_rounded_corner=0x7f020028;
        public static final int own_message_background=0x7f020029;
        public static final int password=0x7f02002a;
        public static final int paste=0x7f02002b;
        public static final int paste_copy=0x7f02002c;
        public static final int phone=0x7f02002d;
        public static final int phone_copy=0x7f02002e;
        public static final int refresh_db=0x7f02002f;
        public static final int register=0x7f020030;
        public static final int reset_password=0x7f020031;
        public static final int row_background=0x7f020032;
        public static final int search=0x7f020033;
        public static final int search_icon=0x7f020034;
        public static final int selection_overlay=0x7f020035;
        public static final int settings=0x7f020036;
        public static final int share=0x7f020037;
        public static final int single_tick=0x7f020038;
        public static final int single_tick__=0x7f020039;
        public static final int success=0x7f02003a;
        public static final int transparent_rounded_corner=0x7f02003b;
        public static final int unlock=0x7f02003c;
        public static final int unlock_copy=0x7f02003d;
        public static final int unregister=0x7f02003e;
        public static final int up=0x7f02003f;
    }
    public static final class id {
        public static final int about=0x7f030000;
        public static final int backImage=0x7f030001;
        public static final int btnCipherCopy=0x7f030002;
        public static final int btnCipherPaste=0x7f030003;
        public static final int btnClearAll=0x7f030004;
        public static final int btnPassword=0x7f030005;
        public static final int btnPlainCopy=0x7f030006;
        public static final int btnPlainPaste=0x7f030007;
        public static final int btnSend=0x7f030008;
        public static final int btnSendTo=0x7f030009;
        public static final int btndecrypt=0x7f03000a;
        public static final int btnencrypt=0x7f03000b;
        public static final int buttonback_servingcell=0x7f03000c;
        public static final int buttonforward_servingcell=0x7f03000d;
        public static final int characterCount=0x7f03000e;
        public static final int checkBox1=0x7f03000f;
        public static final int clearSelection=0x7f030010;
        public static final int countSelection=0x7f030011;
        public static final int decrypted=0x7f030012;
        public static final int deleteImage=0x7f030013;
        public static final int display=0x7f030014;
        public static final int edit_name=0x7f030015;
        public static final int edit_new_password_string=0x7f030016;
        public static final int encrypt=0x7f030017;
        public static final int footer_servingcell=0x7f030018;
        public static final int hex=0x7f030019;
        public static final int hex_edit=0x7f03001a;
        public static final int identity_edit=0x7f03001b;
        public static final int identity_view=0x7f03001c;
        public static final int inactivity_edit=0x7f03001d;
        public static final int inactivity_view=0x7f03001e;
        public static final int last_message=0x7f03001f;
        public static final int main_layout_servingcell=0x7f030020;
        public static final int menuitem_about=0x7f030021;
        public static final int menuitem_add=0x7f030022;
        public static final int menuitem_check=0x7f030023;
        public static final int menuitem_delete_chat=0x7f030024;
        public static final int menuitem_password=0x7f030025;
        public static final int menuitem_quit=0x7f030026;
        public static final int menuitem_refresh_gcm_database=0x7f030027;
        public static final int menuitem_register=0x7f030028;
        public static final int menuitem_reset_password=0x7f030029;
        public static final int menuitem_search=0x7f03002a;
        public static final int menuitem_set_password=0x7f03002b;
        public static final int menuitem_setting=0x7f03002c;
        public static final int message_count=0x7f03002d;
        public static final int message_display=0x7f03002e;
        public static final int page_servingcell=0x7f03002f;
        public static final int pagecount_servingcell=0x7f030030;
        public static final int pagecount_text_servingcell=0x7f030031;
        public static final int pager=0x7f030032;
        public static final int password=0x7f030033;
        public static final int password_edit=0x7f030034;
        public static final int password_text=0x7f030035;
        public static final int phoneImage=0x7f030036;
        public static final int phone_book=0x7f030037;
        public static final int receiverTele=0x7f030038;
        public static final int scrollview=0x7f030039;
        public static final int send_message=0x7f03003a;
        public static final int server_address_edit=0x7f03003b;
        public static final int show_password=0x7f03003c;
        public static final int spinner=0x7f03003d;
        public static final int spinner_servingcell=0x7f03003e;
        public static final int sqliteTableHeadings_servingcell=0x7f03003f;
        public static final int sqliteTableLayout=0x7f030040;
        public static final int status=0x7f030041;
        public static final int test=0x7f030042;
        public static final int test1=0x7f030043;
        public static final int textPassword=0x7f030044;
        public static final int textView1=0x7f030045;
        public static final int textView2=0x7f030046;
        public static final int token_edit=0x7f030047;
        public static final int token_view=0x7f030048;
        public static final int top_layout=0x7f030049;
        public static final int total_page_servingcell=0x7f03004a;
        public static final int tvdecoded=0x7f03004b;
        public static final int tvencoded=0x7f03004c;
        public static final int txt_existing_password=0x7f03004d;
        public static final int txt_existing_password_string=0x7f03004e;
        public static final int txt_new_password=0x7f03004f;
        public static final int username_view=0x7f030050;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f040000;
    }
    public static final class layout {
        public static final int activity_main=0x7f050000;
        public static final int change_password=0x7f050001;
        public static final int fragment_dialog_about=0x7f050002;
        public static final int gcm_identity_display=0x7f050003;
        public static final int identity_entry_dialog=0x7f050004;
        public static final int inactivity_timer=0x7f050005;
        public static final int main=0x7f050006;
        public static final int main_linear=0x7f050007;
        public static final int marker_browser=0x7f050008;
        public static final int message_display1=0x7f050009;
        public static final int message_display_fcm=0x7f05000a;
        public static final int mobile_identity_display=0x7f05000b;
        public static final int own_tele_number_entry_dialog=0x7f05000c;
        public static final int password=0x7f05000d;
        public static final int phone_book_fragment=0x7f05000e;
        public static final int phone_book_row=0x7f05000f;
        public static final int reg_id_fragment=0x7f050010;
        public static final int row=0x7f050011;
        public static final int server_address_entry_dialog=0x7f050012;
        public static final int spinner_item=0x7f050013;
    }
    public static final class menu {
        public static final int display=0x7f060000;
        public static final int main=0x7f060001;
    }
    public static final class raw {
        public static final int click=0x7f070000;
        public static final int incoming_message=0x7f070001;
        public static final int message=0x7f070002;
    }
    public static final class string {
        public static final int ApplicationName=0x7f080000;
        public static final int alert_dialog_cancel=0x7f080001;
        public static final int alert_dialog_ok=0x7f080002;
        public static final int alert_weak_password=0x7f080003;
        public static final int app_name=0x7f080004;
        public static final int common_google_play_services_unknown_issue=0x7f080005;
        public static final int default_web_client_id=0x7f080006;
        public static final int firebase_database_url=0x7f080007;
        public static final int gcm_defaultSenderId=0x7f080008;
        public static final int google_api_key=0x7f080009;
        public static final int google_app_id=0x7f08000a;
        public static final int google_crash_reporting_api_key=0x7f08000b;
        public static final int google_storage_bucket=0x7f08000c;
        public static final int message=0x7f08000d;
        public static final int ok=0x7f08000e;
        public static final int settings=0x7f08000f;
        public static final int spinner_title=0x7f080010;
        public static final int tab=0x7f080011;
        public static final int title=0x7f080012;
        public static final int whatsNewText=0x7f080013;
        public static final int whatsNewTitle=0x7f080014;
    }
    public static final class xml {
        public static final int custom_checkbox=0x7f090000;
        public static final int delete_record=0x7f090001;
        public static final int device_admin_sample=0x7f090002;
        public static final int password=0x7f090003;
        public static final int searchable=0x7f090004;
    }
}
