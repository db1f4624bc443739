/*
 * R8 outline: string joins and a hash step that the optimizer lifted out of the project's own
 * toString, hashCode and URL code into one shared holder, and the routes' view-model factory step.
 */
package app.relay.crypto;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;

public final class PreKeyBundle$$ExternalSyntheticOutline0 {
    private PreKeyBundle$$ExternalSyntheticOutline0() {}

    public static String m(String a, String b) {
        return a + b;
    }

    public static String m(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    /** One step of a data-class hash: (hash so far + the field's hash) times the multiplier. */
    public static int m(String field, int hash, int multiplier) {
        return (hash + field.hashCode()) * multiplier;
    }

    /** A route's view-model factory: [initializer] makes the [modelClass] model, through [builder]. */
    @SuppressWarnings("unchecked")
    public static ViewModelProvider.Factory m(Class<? extends ViewModel> modelClass, Data.Builder builder, Function1<?, ?> initializer) {
        builder.addInitializer((kotlin.reflect.KClass) JvmClassMappingKt.getKotlinClass(modelClass), (Function1) initializer);
        return builder.build();
    }
}
