// Stands in for DiscreteScrollView's item transformer (com.yarolegovich:discrete-scrollview, not served by
// the registry). position is the item's distance from the centre in items: 0 centred, -1/1 one item away.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
