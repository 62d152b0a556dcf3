/*
 * Serves two roles picked by kind. It either forwards a long and an RxParcel to
 * AddChildController's delete steps, or writes a next request time into the transport_contexts
 * table as an upsert keyed by backend name and priority.
 */
package app.childlink;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import de.elbetec.gg.home.AddChildController;
import de.elbetec.libs.common.RxParcel;
import f0.j_2;

/**
 * Kinds 0 and 1 forward to AddChildController; kind 2 stores the next request time
 * of a transport context, inserting the row when no existing one was updated.
 */
public final class TransportContextWriter implements i2.d_2, m0.g_2 {

    public final int kind;
    public final long nextRequestMs;
    public final Object source;

    /**
     * Always builds a kind 2 writer; source holds the j_2 whose fields form the row key.
     */
    public TransportContextWriter(final long a, final j_2 obj) {
        this.kind = 2;
        this.nextRequestMs = a;
        this.source = obj;
    }

    public TransportContextWriter(final AddChildController controller, final long a, final int ctxKind) {
        this.kind = ctxKind;
        this.source = controller;
        this.nextRequestMs = a;
    }

    @Override
    public final Object apply(final Object v1) {
        switch (this.kind) {
            case 0: {
                return ((AddChildController) this.source).startDelete(
                        this.nextRequestMs, (RxParcel) v1);
            }
            case 1: {
                return ((AddChildController) this.source).handleDeleteResponse(
                        this.nextRequestMs, (RxParcel) v1);
            }
            default: {
                final SQLiteDatabase database = (SQLiteDatabase) v1;
                final ContentValues values = new ContentValues();
                values.put("next_request_ms", this.nextRequestMs);
                final j_2 source = (j_2) this.source;
                // The update runs first and returns the count of rows changed, with priority bound
                // as the string form of p0.a_2.a(source.c).
                final int updatedRows = database.update(
                        "transport_contexts", values, "backend_name = ? and priority = ?", new String[]{
                        source.a, String.valueOf(p0.a_2.a(source.c))});
                // With zero rows updated, values already holds next_request_ms, so adding the two
                // key columns makes the insert carry all three. For example, nextRequestMs 5000
                // with no matching row inserts backend_name, priority and 5000, while a matching
                // row only gets its time set to 5000.
                if (updatedRows < 1) {
                    values.put("backend_name", source.a);
                    values.put("priority", p0.a_2.a(source.c));
                    database.insert("transport_contexts", null, values);
                }
                return null;
            }
        }
    }
}
