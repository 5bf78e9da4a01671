/*
 * A small stand-in for the androidx data binding runtime: it inflates a layout and binds it
 * through the layout's generated binding class, found by name.
 */
package androidx.databinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    /**
     * Layout fragment_files_list_element is bound by
     * &lt;package&gt;.databinding.FragmentFilesListElementBinding.bind(View).
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
                                                        ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);

        Context context = inflater.getContext();
        StringBuilder className = new StringBuilder(context.getPackageName()).append(".databinding.");
        for (String part : context.getResources().getResourceEntryName(layoutId).split("_")) {
            className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        className.append("Binding");

        try {
            return (T) Class.forName(className.toString()).getMethod("bind", View.class)
                    .invoke(null, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding for layout " + layoutId, e);
        }
    }
}
