package hr.selsano.bixolon.driver;

public final class R {
	private R(){
		
	}
	
	public static final class dimen{		
        public static final int bluetooth_spp_padding=0x7f07004d;
        public static final int bluetooth_spp_text_size=0x7f07004e;
		
		private dimen(){
			
		}
	}
	public static final class id{
        public static final int button_scan=0x7f09004d;
        public static final int list_devices=0x7f0900e9;
		
		private id(){
			
		}
	}
	public static final class layout{		 
        public static final int device_list=0x7f0c003a;
        public static final int device_name=0x7f0c003b;
		
		private layout(){
			
		}
	}
}
