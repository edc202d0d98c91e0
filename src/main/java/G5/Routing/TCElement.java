/*
 * One topology-control entry, three bytes long: the destination address byte, an add/remove flag
 * where 1 means add, and the hop count. The byte-array constructor reads back what toByteArray
 * writes.
 */
package G5.Routing;

import G5.BusinessLogic.Address;
import G5.Util.Util;

class TCElement {
    protected Address destAddress = null;
    protected boolean addRemove = false;
    protected int hopCount = 0;
    
    
    public TCElement(Address destAddress, boolean addRemove, int hopCount) {
        this.destAddress = destAddress;
        this.addRemove = addRemove;
        this.hopCount = hopCount;
    }
    
    /**
     * Any flag byte other than 1 is read as remove, and an array shorter than three bytes throws.
     */
    public TCElement(byte[] tcElement) throws Exception {
        this(new Address(tcElement[0]), tcElement[1] == 1, Util.byteToInt(tcElement[2]));
    }
    

    public byte[] toByteArray() {
        return Util.byteArrayCat(
                new byte[] {
                            this.destAddress.getAddress(), 
                            (addRemove ? (byte)1 : (byte)0),
                            Util.unsignedIntToByte(this.hopCount) });
    }
    
}
