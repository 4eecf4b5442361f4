package com.priberex.audiocustomizer;

public final class R {

	public static final class bool {
		public static final int is_removeads_available = 2131361799;
	}

	public static final class id {
		public static final int social_text = 2131558619;
		public static final int social_fb_button = 2131558620;
		public static final int social_gplus_button = 2131558621;
		public static final int social_vk_button = 2131558622;
	}

	public static final class layout {
		public static final int social_dialog = 2130968641;
	}

	public static final class string {

		public static final int app_corrupted = 2131165239;
		public static final int error = 2131165265;
		public static final int quit = 2131165326;
		public static final int whats_new = 2131165409;
		public static final int follow_us = 2131165417;
		public static final int whats_new_summary = 2131165423;

		public static final int later = 2131165289;
		public static final int no = 2131165302;
		public static final int yes = 2131165411;
		public static final int app_name = 2131165240;
		public static final int ads_dialog_text = 2131165414;
		public static final int version = 2131165384;
		public static final int rate_dialog_text = 2131165327;
		public static final int copyright = 2131165437;
		public static final int dialog_info_button_text = 2131165438;

		public static final int market_link_app = 2131165448;
		public static final int market_link_more = 2131165450;
		public static final int market_link_app_fallback = 2131165449;
		public static final int market_link_more_fallback = 2131165451;
	}
}
