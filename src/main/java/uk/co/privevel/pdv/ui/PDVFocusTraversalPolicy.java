/*
 * Moves keyboard focus through a fixed list of components in the given order, wrapping from the
 * last to the first and back.
 */
package uk.co.privevel.pdv.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

public class PDVFocusTraversalPolicy extends FocusTraversalPolicy {

    private Vector<Component> componentOrder;

    public PDVFocusTraversalPolicy(Vector<Component> compOrder) {
        // The order is copied, so later changes to the caller's vector do not alter traversal.
        componentOrder = new Vector<Component>(compOrder.size());
        componentOrder.addAll(compOrder);
    }

    @Override
    public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
        // A component not in the list gives index -1 + 1 = 0, so focus goes to the first; with
        // three components, index 2 gives 3 % 3 = 0.
        int idx = (componentOrder.indexOf(aComponent) + 1) % componentOrder.size();
        return componentOrder.get(idx);
    }

    @Override
    public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
        // The first component (0 - 1 = -1) and an unknown one (-1 - 1 = -2) both wrap to the last.
        int index = componentOrder.indexOf(aComponent) - 1;

        if (index < 0) {
            index = componentOrder.size() -1;
        }

        return componentOrder.get(index);
    }


    @Override
    public Component getDefaultComponent(Container focusCycleRoot) {
        return componentOrder.get(0);
    }


    @Override
    public Component getLastComponent(Container focusCycleRoot) {
        return componentOrder.lastElement();
    }

    @Override
    public Component getFirstComponent(Container focusCycleRoot) {
        return componentOrder.get(0);
    }
}
