/*
 * Reads a view holder's stored position field and flags a holder for rebinding, from outside
 * RecyclerView.
 */
package androidx.recyclerview.widget;

public class ListViewHelpers {
    public static int getViewHolderPosition(RecyclerView.ViewHolder holder) {
        return holder.mPosition;
    }

    public static void markViewHolderForRebind(RecyclerView.ViewHolder holder) {
        holder.addFlags(RecyclerView.ViewHolder.FLAG_UPDATE);
    }
}
