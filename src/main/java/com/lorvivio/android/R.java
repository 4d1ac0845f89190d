package com.lorvivio.android;

public final class R {
	public static final class array {
		public static final int default_color_choice_values = 2131165198;
	}
	public static final class attr {
		public static final int actionImage = 2130772163;
		public static final int alignmentMode = 2130772108;
		public static final int backgroundColor = 2130772165;
		public static final int choices = 2130772066;
		public static final int columnCount = 2130772106;
		public static final int columnOrderPreserved = 2130772110;
		public static final int dragndrop_background = 2130772279;
		public static final int expanded_height = 2130772277;
		public static final int foreground = 2130772145;
		public static final int grabber = 2130772278;
		public static final int itemLayout = 2130772065;
		public static final int layout_column = 2130772114;
		public static final int layout_columnSpan = 2130772115;
		public static final int layout_columnWeight = 2130772116;
		public static final int layout_gravity = 2130772117;
		public static final int layout_row = 2130772111;
		public static final int layout_rowSpan = 2130772112;
		public static final int layout_rowWeight = 2130772113;
		public static final int normal_height = 2130772276;
		public static final int numColumns = 2130772067;
		public static final int orientation = 2130772104;
		public static final int remove_mode = 2130772280;
		public static final int rowCount = 2130772105;
		public static final int rowOrderPreserved = 2130772109;
		public static final int tint = 2130772262;
		public static final int tintColor = 2130772164;
		public static final int useDefaultMargins = 2130772107;
	}
	public static final class dimen {
		public static final int color_grid_circle_size = 2131361838;
		public static final int color_grid_extra_padding = 2131361839;
		public static final int color_grid_item_size = 2131361840;
		public static final int default_gap = 2131361854;
		public static final int dialog_title_height = 2131361859;
		public static final int dialog_title_text_size = 2131361860;
	}
	public static final class string {
		public static final int service_everclip_no_app = 2131558955;
		public static final int service_facebook_no_activity = 2131558957;
		public static final int service_google_plus_no_activity = 2131558961;
		public static final int service_twitter_no_activity = 2131558973;
		public static final int time_today = 2131559006;
		public static final int time_yesterday = 2131559007;
		public static final int txt_send_to = 2131559037;
		public static final int txt_set_default = 2131559038;
	}
	public static final class layout {
		public static final int color_preference_dialog = 2130903077;
		public static final int color_preference_grid_item = 2130903078;
		public static final int dialog_intent_chooser = 2130903099;
		public static final int dialog_intent_chooser_row = 2130903100;
		public static final int file_picker = 2130903114;
		public static final int file_picker_list_item = 2130903115;
	}
	public static final class id {
		public static final int alignBounds = 2131427382;
		public static final int alignMargins = 2131427383;
		public static final int bottom = 2131427354;
		public static final int center = 2131427355;
		public static final int center_horizontal = 2131427356;
		public static final int center_vertical = 2131427357;
		public static final int clip_horizontal = 2131427358;
		public static final int clip_vertical = 2131427359;
		public static final int color_grid = 2131427467;
		public static final int color_view = 2131427468;
		public static final int default_check = 2131427506;
		public static final int end = 2131427384;
		public static final int file_picker_image = 2131427546;
		public static final int file_picker_text = 2131427547;
		public static final int fill = 2131427360;
		public static final int fill_horizontal = 2131427361;
		public static final int fill_vertical = 2131427362;
		public static final int fling = 2131427400;
		public static final int horizontal = 2131427380;
		public static final int icon = 2131427413;
		public static final int left = 2131427363;
		public static final int loading = 2131427507;
		public static final int name = 2131427508;
		public static final int none = 2131427371;
		public static final int right = 2131427364;
		public static final int slide = 2131427401;
		public static final int slideLeft = 2131427402;
		public static final int slideRight = 2131427403;
		public static final int start = 2131427385;
		public static final int top = 2131427365;
		public static final int vertical = 2131427381;
	}
	public static final class color {
		public static final int black = 2131296277;
		public static final int gray = 2131296317;
		public static final int gray_dark = 2131296318;
		public static final int gray_darker = 2131296319;
		public static final int gray_light = 2131296320;
		public static final int gray_lighter = 2131296321;
		public static final int holo_blue = 2131296326;
		public static final int holo_blue_dark = 2131296327;
		public static final int holo_blue_highlight = 2131296328;
		public static final int holo_blue_highlight_dark = 2131296329;
		public static final int transparent = 2131296404;
		public static final int transparent_dark = 2131296405;
		public static final int transparent_half = 2131296406;
		public static final int transparent_light = 2131296407;
		public static final int transparent_lighter = 2131296408;
		public static final int white = 2131296409;
		public static final int white_transparent = 2131296410;
		public static final int white_transparent_dark = 2131296411;
		public static final int white_transparent_half = 2131296412;
		public static final int white_transparent_light = 2131296413;
	}
	public static final class anim {
		public static final int fade_in = 2130968586;
		public static final int fade_out = 2130968587;
	}
	public static final class drawable {
		public static final int checkmark_black = 2130837592;
		public static final int checkmark_white = 2130837593;
		public static final int dialog_full_holo_dark = 2130837660;
		public static final int dialog_full_holo_light = 2130837661;
		public static final int divider_dark = 2130837662;
		public static final int divider_light = 2130837663;
		public static final int file_picker_file_unknown = 2130837667;
		public static final int file_picker_folder = 2130837668;
		public static final int file_picker_folder_up = 2130837669;
		public static final int ic_drawer = 2130837693;
		public static final int ic_drawer_dark = 2130837694;
		public static final int ic_drawer_white = 2130837695;
		public static final int ic_menu_moreoverflow_normal_holo_dark = 2130837735;
		public static final int ic_menu_moreoverflow_normal_holo_light = 2130837736;
		public static final int ic_menu_search_holo_dark = 2130837741;
		public static final int ic_menu_search_holo_light = 2130837742;
		public static final int icon = 2130837875;
		public static final int list_focused_holo = 2130837909;
		public static final int list_longpressed_holo = 2130837910;
		public static final int list_pressed_holo_dark = 2130837911;
		public static final int list_pressed_holo_light = 2130837912;
		public static final int list_selector_background_transition_holo_dark = 2130837913;
		public static final int list_selector_background_transition_holo_light = 2130837914;
		public static final int list_selector_disabled_holo_dark = 2130837915;
		public static final int list_selector_disabled_holo_light = 2130837916;
		public static final int list_selector_holo_dark = 2130837917;
		public static final int list_selector_holo_light = 2130837918;
		public static final int md_shadow = 2130837919;
		public static final int md_shadow_black = 2130837920;
		public static final int md_shadow_inverse = 2130837921;
		public static final int md_shadow_vertical = 2130837922;
		public static final int progress_bg_holo_dark = 2130837923;
		public static final int progress_horizontal_holo_dark = 2130837924;
		public static final int progress_horizontal_indeterminate_holo = 2130837925;
		public static final int progress_primary_holo_dark = 2130837926;
		public static final int progress_secondary_holo_dark = 2130837927;
		public static final int progressbar_indeterminate_holo1 = 2130837929;
		public static final int progressbar_indeterminate_holo2 = 2130837930;
		public static final int progressbar_indeterminate_holo3 = 2130837931;
		public static final int progressbar_indeterminate_holo4 = 2130837932;
		public static final int progressbar_indeterminate_holo5 = 2130837933;
		public static final int progressbar_indeterminate_holo6 = 2130837934;
		public static final int progressbar_indeterminate_holo7 = 2130837935;
		public static final int progressbar_indeterminate_holo8 = 2130837936;
		public static final int spinner_background_holo_dark = 2130837939;
		public static final int spinner_default_holo_dark = 2130837940;
		public static final int spinner_disabled_holo_dark = 2130837941;
		public static final int spinner_focused_holo_dark = 2130837942;
		public static final int spinner_pressed_holo_dark = 2130837943;
		public static final int swipe_horizontal_back_alpha = 2130837944;
		public static final int textfield_search_default_holo_dark = 2130837950;
		public static final int textfield_search_default_holo_light = 2130837951;
		public static final int textfield_search_selected_holo_dark = 2130837952;
		public static final int textfield_search_selected_holo_light = 2130837953;
		public static final int textfield_searchview_holo_dark = 2130837954;
		public static final int textfield_searchview_holo_light = 2130837955;
		public static final int transp = 2130837961;
	}
	public static final class styleable {
		public static final int[] ColorPreference = {
				R.attr.itemLayout, R.attr.choices, R.attr.numColumns
		};
		public static final int ColorPreference_choices = 1;
		public static final int ColorPreference_itemLayout = 0;
		public static final int ColorPreference_numColumns = 2;
		public static final int[] GridLayout = {
				R.attr.orientation, R.attr.rowCount, R.attr.columnCount,
				R.attr.useDefaultMargins, R.attr.alignmentMode, R.attr.rowOrderPreserved,
				R.attr.columnOrderPreserved
		};
		public static final int[] GridLayout_Layout = {
				16842996, 16842997, 16842998,
				16842999, 16843000, 16843001,
				16843002, 2130772111, 2130772112,
				2130772113, 2130772114, 2130772115,
				2130772116, 2130772117
		};
		public static final int GridLayout_Layout_android_layout_height = 1;
		public static final int GridLayout_Layout_android_layout_margin = 2;
		public static final int GridLayout_Layout_android_layout_marginBottom = 6;
		public static final int GridLayout_Layout_android_layout_marginLeft = 3;
		public static final int GridLayout_Layout_android_layout_marginRight = 5;
		public static final int GridLayout_Layout_android_layout_marginTop = 4;
		public static final int GridLayout_Layout_android_layout_width = 0;
		public static final int GridLayout_Layout_layout_column = 10;
		public static final int GridLayout_Layout_layout_columnSpan = 11;
		public static final int GridLayout_Layout_layout_columnWeight = 12;
		public static final int GridLayout_Layout_layout_gravity = 13;
		public static final int GridLayout_Layout_layout_row = 7;
		public static final int GridLayout_Layout_layout_rowSpan = 8;
		public static final int GridLayout_Layout_layout_rowWeight = 9;
		public static final int GridLayout_alignmentMode = 4;
		public static final int GridLayout_columnCount = 2;
		public static final int GridLayout_columnOrderPreserved = 6;
		public static final int GridLayout_orientation = 0;
		public static final int GridLayout_rowCount = 1;
		public static final int GridLayout_rowOrderPreserved = 5;
		public static final int GridLayout_useDefaultMargins = 3;
		public static final int[] MultiSwipeRefreshLayout = {
				R.attr.foreground
		};
		public static final int MultiSwipeRefreshLayout_foreground = 0;
		public static final int[] SwipeHorizontalLayout = {
				R.attr.actionImage, R.attr.tintColor, R.attr.backgroundColor
		};
		public static final int SwipeHorizontalLayout_actionImage = 0;
		public static final int SwipeHorizontalLayout_backgroundColor = 2;
		public static final int SwipeHorizontalLayout_tintColor = 1;
		public static final int [] TintableImageView = 
				new int [] {
				R.attr.tint
		};
		public static final int TintableImageView_tint = 0;
		public static final int[] TouchListView = {
				2130772276, 2130772277, 2130772278, 2130772279, 2130772280
		};
		public static final int TouchListView_dragndrop_background = 3;
		public static final int TouchListView_expanded_height = 1;
		public static final int TouchListView_grabber = 2;
		public static final int TouchListView_normal_height = 0;
		public static final int TouchListView_remove_mode = 4;
	}
}
