package de.mitefen.pro;

public final class R {
	private R() {}

	public static final class drawable {
		public static int ic_launcher_background = 2131165354;
		public static int ic_launcher_foreground = 2131165355;
		public static int mitefen_build_adaptive = 2131165439;
		public static int mitefen_build_foreground = 2131165440;
		public static int mitefen_build_hd = 2131165441;
		public static int mitefen_foreground = 2131165442;
		public static int mitefen_launcher_background = 2131165443;
		public static int mitefen_lens_adaptive = 2131165444;
		public static int mitefen_lens_hd = 2131165445;
		public static int mitefen_location_adaptive = 2131165446;
		public static int mitefen_location_foreground = 2131165447;
		public static int mitefen_location_hd = 2131165448;
		public static int splash = 2131165449;

		private drawable() {}
	}

	public static final class color {
		public static int ic_launcher_background = 2131034221;

		private color() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558401;
		public static int ic_launcher_foreground = 2131558402;
		public static int ic_launcher_round = 2131558403;
		public static int mitefen_build_launcher = 2131558405;
		public static int mitefen_icon = 2131558406;
		public static int mitefen_launcher = 2131558407;
		public static int mitefen_location_launcher = 2131558408;

		private mipmap() {}
	}

	public static final class string {
		public static int app_name = 2131755036;
		public static int custom_url_scheme = 2131755072;
		public static int package_name = 2131755189;
		public static int play_billing_license_key = 2131755195;
		public static int premium_product_id = 2131755196;
		public static int title_activity_main = 2131755204;

		private string() {}
	}

	public static final class style {
		public static int AppTheme = 2131820555;
		public static int AppTheme_NoActionBar = 2131820556;
		public static int AppTheme_NoActionBarLaunch = 2131820557;

		private style() {}
	}

	public static final class xml {
		public static int config = 2131951617;
		public static int file_paths = 2131951618;

		private xml() {}
	}
}
