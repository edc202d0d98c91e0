package G5.BusinessLogic;

/**
 * One-byte node address. Headers keep their own Address objects and copy values into them with
 * setAddress, so the constants below are never changed.
 */
public class Address {
	public static final Address NULL_ADDRESS = new Address((byte) 0);
	public static final Address BACKEND_ADDRESS = new Address((byte) 254);
	public static final Address BROADCAST_ADDRESS = new Address((byte) 255);

	private byte address;

	public Address(byte address) {
		this.address = address;
	}

	public byte getAddress() {
		return this.address;
	}

	/**
	 * @return the address as an unsigned value, 0 to 255
	 */
	public int getAddress_Int() {
		return this.address & 0xFF;
	}

	/**
	 * Copies the value of the given address into this one.
	 */
	public void setAddress(Address address) {
		this.address = address.getAddress();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Address))
			return false;
		return ((Address) other).address == this.address;
	}

	@Override
	public int hashCode() {
		return this.address;
	}
}
