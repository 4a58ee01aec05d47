package com.fenvidor.solucionesmedicas;

public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}
		
		public static int cv_app_icon = 2131230833;
		public static int cv_logo = 2131230834;
		public static int evolution_avatars = 2131230835;
		public static int patients_icon = 2131230862;		
	}
	
	public static final class style {
		private style() {}
		
		public static int AppTheme = 2131689477;
	}		
	
	public static final class xml {
		private xml() {}
		
		public static int lab_file_paths = 2131820545;
	}
	
	public static final class string {
		private string() {}
		
		public static int google_crash_reporting_api_key = 2131624015;
		public static int google_api_key = 2131624013;
		public static int google_app_id = 2131624014;
		public static int gcm_defaultSenderId = 2131624009;
		public static int google_storage_bucket = 2131624016;
		public static int project_id = 2131624078;		
	}
}
