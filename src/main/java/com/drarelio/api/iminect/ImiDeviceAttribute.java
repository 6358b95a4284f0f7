/*
 * Stores the identity values given to the package-private constructor and builds a readable name
 * from the serial number once, at construction. The base type is the first entry of the type list
 * that the serial contains. The characters after it then add an optional subtype letter, "Pro" and
 * "Mini". isPortraitDevice tests the vendor and product ids against a fixed set.
 */
package com.drarelio.api.iminect;

public class ImiDeviceAttribute {
	private int vendorId;
	private short productId;
	private int deviceAddress;
	private String serialNumber;
	private String uri;
	private String deviceDescribeName; 
	
	/**
	 * Order matters, because the first type contained in the serial wins; a serial holding both
	 * types picks A100.
	 */
	private static final String[] DEVICE_BASE_TYPES = new String[] { "A100",
			"A200" };
	private static final String DRARELIO="Drarelio";
	private static final String BLANK=" ";
	
	
	ImiDeviceAttribute(int vendorId, short productId, int deviceAddress,
			String serialNumber, String uri) {
		super();
		this.vendorId = vendorId;
		this.productId = productId;
		this.deviceAddress = deviceAddress;
		this.serialNumber = serialNumber;
		this.uri = uri;
		// The name is computed once here, so the getter only reads it. It stays null when no base
		// type appears in the serial.
		this.deviceDescribeName = getNameFromSerialNumber(this.serialNumber);
	}
	
	/**
	 * For example, "xxA200SPM" splits into "xx" and "SPM", which gives "Drarelio A200S Pro Mini".
	 * The serial number is padded with three blanks, so a shorter suffix, or none, just adds no
	 * subtype.
	 */
	private String getNameFromSerialNumber(String serialnumber){
		int subTypeIndex = 0;
		String deviceBaseType=getBaseTypeFromSerialNumber(serialnumber);
		if(deviceBaseType!=null){
				StringBuffer sb=new StringBuffer(DRARELIO).append(BLANK).append(deviceBaseType);
				// split treats the base type as a regex. When the type occurs once, the padding
				// leaves splits[1] with at least three characters for the charAt calls.
				String[]splits= (serialnumber + "   ").split(deviceBaseType);
				char subtype = splits[1].charAt(subTypeIndex++);
				// Only S, M or C is kept as a subtype letter, so "xxA200X" gives just "Drarelio
				// A200".
				if(subtype=='S'||subtype=='M'||subtype=='C'){
					sb.append(subtype);
				}
				// The second and third characters are checked even when the first was not a
				// subtype letter, so "A200XP" still yields "Drarelio A200 Pro".
				subtype = splits[1].charAt(subTypeIndex++);
				if(subtype=='P'){
					sb.append(BLANK).append("Pro");
				}
				subtype = splits[1].charAt(subTypeIndex);
				if(subtype=='M'){
					sb.append(BLANK).append("Mini");
				}
				return sb.toString();
		}
		return null;
	}
	
	private String getBaseTypeFromSerialNumber(String serialnumber){
		String bsType = null;
		for (int i = 0; i < DEVICE_BASE_TYPES.length; i++) {
			if (serialnumber.contains(DEVICE_BASE_TYPES[i])) {
				bsType = DEVICE_BASE_TYPES[i];
				break;
			}
		}
		return bsType;
	}
	
	
	public int getVendorId() {
		return vendorId;
	}

	public short getProductId() {
		return productId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getUri() {
		return uri;
	}

	public int getDeviceAddress() {
		return deviceAddress;
	}
	
	public String getDeviceDescribeName(){
		return deviceDescribeName;
	}

	
	public boolean isPortraitDevice(){
		// True only for vendor 0x2dbb with one of seven product ids; every other pair returns
		// false.
		if ((productId == 0x303 && vendorId == 0x2dbb)
				|| (productId == 0x304 && vendorId == 0x2dbb)
				|| (productId == 0x305 && vendorId == 0x2dbb)
				|| (productId == 0x307 && vendorId == 0x2dbb)
				|| (productId == 0x308 && vendorId == 0x2dbb)
				|| (productId == 0x309 && vendorId == 0x2dbb)
				|| (productId == 0x330 && vendorId == 0x2dbb)){
				return true;
		}
		return false;
	}
}
