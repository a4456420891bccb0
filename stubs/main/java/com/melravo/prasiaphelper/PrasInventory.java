// Stand-in for the Pras in-app purchase helper (com.melravo.prasiaphelper), the maker's own SDK,
// which no registry serves. The purchases an inventory query found.
package com.melravo.prasiaphelper;

import java.util.ArrayList;
import java.util.List;

public class PrasInventory {

    private final List<PrasPurchase> mPurchases;

    PrasInventory(List<PrasPurchase> purchases) {
        mPurchases = new ArrayList<PrasPurchase>(purchases);
    }

    public List<PrasPurchase> getAllPurchases() {
        return new ArrayList<PrasPurchase>(mPurchases);
    }
}
