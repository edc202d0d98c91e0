package G5.Routing;

import G5.BusinessLogic.Address;
import G5.Util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * One destination and its next-hop candidates, kept ordered best first by isBetterThan.
 */
class RoutingTableLine {

    private Address destAddress;
    private List<NextHopEntry> nextHopList = new ArrayList<NextHopEntry>();

    public RoutingTableLine(Address destAddress) {
        this.destAddress = destAddress;
        // Every line starts with a broadcast entry that has the largest possible hop count.
        this.addEntry(Address.BROADCAST_ADDRESS, Integer.MAX_VALUE, Util.getCurrentTimestamp());
    }

    public Address getDestAddress() {        
        return this.destAddress;
    }    

    //Gets next hop address from the best entry from the list
    public Address getNextHopAddress() throws NoSuchElementException {
        try {
         //The best next hop entry should be the first in the list (since the list is sorted
         //every time a new entry is added)
            NextHopEntry nextHopEntry = this.nextHopList.get(0);

         //An invalid entry is removed and the next best one is tried
         if(this.validateNextHopEntry(nextHopEntry))
             return nextHopEntry.getNextHopAddress();
         else
             return getNextHopAddress();

     } catch (NoSuchElementException | IndexOutOfBoundsException e) {
         // When invalid entries have emptied the list, the lookup ends with
         // NoSuchElementException.
         throw new NoSuchElementException(
                "The next-hop entry was not found in the list.");                                    
    }    
    }
    
    /**
     * An invalid entry is removed. The retry then finds no index and throws
     * NoSuchElementException.
     */
    public int getHopCount(Address nextHopAddress) throws NoSuchElementException {
        try {
         int index = this.getNextHopListIndex(nextHopAddress);
         NextHopEntry nextHopEntry = this.nextHopList.get(index);

         if(this.validateNextHopEntry(nextHopEntry))
            return nextHopEntry.getHopCount();
        else 
            return this.getHopCount(nextHopAddress);

    } catch (NoSuchElementException | IndexOutOfBoundsException e) {
        throw new NoSuchElementException(
                "The next-hop entry was not found in the list.");                                    
    }
    }
    
    public int getHopCount() throws NoSuchElementException {
        // The best entry is validated once, so it cannot expire between two lookups
        return this.getNextHopEntry().getHopCount();
    }

    /**
     * Replacing the entry for an existing next hop returns false. Only a new next hop returns
     * true.
     */
    public synchronized boolean addEntry(Address nextHopAddress, int hopCount, int timestamp) {        
        boolean changedRT;
        NextHopEntry nheNew = new NextHopEntry(nextHopAddress, hopCount, timestamp);

        try {
         int index = getNextHopListIndex(nextHopAddress);
         // The old entry is taken out and the new one added last, so that sort places it
         this.nextHopList.remove(index);
         this.nextHopList.add(nheNew);
         changedRT = false;
     } catch (NoSuchElementException e) {
         this.nextHopList.add(nheNew);
         changedRT = true;
     }

     this.sort();

     return changedRT;
    }

    public synchronized void removeEntry(Address nextHopAddress) throws IllegalArgumentException {
        try {
            int index = this.getNextHopListIndex(nextHopAddress);
            this.nextHopList.remove(index);

        } catch (NoSuchElementException e) {
            throw new IllegalArgumentException("Trying to remove non-existing line");
    }
        }

    /**
     * The entries through the given next hop receive the given timestamp.
     */
    public synchronized void updateTimestamp(Address nextHop, int timestamp) {
        for (NextHopEntry nhe : nextHopList) {
            if (nhe.getNextHopAddress().equals(nextHop))
                nhe.setTimestamp(timestamp);
        }
    }

    public synchronized void clearInvalidEntries() {
        // Lines for BACKEND_ADDRESS are never pruned here.
        if (!this.destAddress.equals(Address.BACKEND_ADDRESS)) {
            // Iterate over a copy, since invalid entries are removed from the list
            for (NextHopEntry nhe : new ArrayList<NextHopEntry>(nextHopList)) {
                this.validateNextHopEntry(nhe);
            }
        }
    }

    /**
     * Returns true if the entry is valid. An invalid entry is removed and false is returned. An
     * entry no longer in the list gives NoSuchElementException.
     */
    private synchronized boolean validateNextHopEntry(NextHopEntry nextHopEntry) throws NoSuchElementException {            
            try {
            int index = this.getNextHopListIndex(nextHopEntry.getNextHopAddress());
            NextHopEntry nhe = this.nextHopList.get(index);

            if(nhe.isValid()) return true;
            else this.removeEntry(nhe.getNextHopAddress());
                
            } catch (IllegalArgumentException e) {
            throw new NoSuchElementException("The next-hop entry was not found in the list.");
            }
        
            return false;
        }
    
    //Returns the index of the next-hop entry which is composed by the nextHopAddress parameter
    private synchronized int getNextHopListIndex(Address nextHopAddress) throws NoSuchElementException {
        for (int i=0; i<this.nextHopList.size(); i++)
            if (this.nextHopList.get(i).getNextHopAddress().equals(nextHopAddress)) 
                return i;

        throw new NoSuchElementException("There isn't a next-hop entry containing the given next-hop address");        
        }

    public synchronized NextHopEntry getNextHopEntry() throws NoSuchElementException {
        // On an empty list, get(0) throws IndexOutOfBoundsException rather than
        // NoSuchElementException.
        NextHopEntry nhe = nextHopList.get(0);

        if(this.validateNextHopEntry(nhe))
            return nhe;
        else
            return this.getNextHopEntry();

    }
    
    //Sort the next-hop list AFTER adding an element. NOT the entire list, just the element.
    private synchronized void sort() {                
        // Insertion step: the last element moves left while it is better than its predecessor. The
        // entries before it must already be in order. The list is never empty here because
        // addEntry has just added an entry.
        int i = this.nextHopList.size() - 1;
        NextHopEntry aux = this.nextHopList.get(i);
        int j = i;

        while (j>0 && aux.isBetterThan(this.nextHopList.get(j-1))) {
            this.nextHopList.set(j,this.nextHopList.get(j-1));
            j--;
        }
        this.nextHopList.set(j,aux);
    }

    public synchronized NextHopEntry[] getAllNextHopEntries() {
        // Returns a new array. The entries themselves are shared with the list.
        return this.nextHopList.toArray(new NextHopEntry[this.nextHopList.size()]);
    }


}
