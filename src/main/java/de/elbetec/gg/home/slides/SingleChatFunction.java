/*
 * Maps values through a SingleChatView using a captured Android context: mode 0 checks storage
 * permission for a button, mode 1 exports the chat file given a Boolean, and any other mode sends
 * a message.
 */
package de.elbetec.gg.home.slides;

import android.content.Context;

public final class SingleChatFunction implements functions.Mapper {

		public final int mode;
		public final SingleChatView view;
		public final Context context;

		public SingleChatFunction(final SingleChatView view, final Context context, final int mode) {
			this.mode = mode;
			this.view = view;
			this.context = context;
		}

		@Override
		public final Object apply(final Object value) {
			switch (mode) {
				case 0:
					return view.checkStoragePermission(context, (de.elbetec.libs.layout.YButton) value);
				case 1:
					return view.exportChatFile(context, (java.lang.Boolean) value);
				default:
					return view.sendMessage(context, (de.elbetec.libs.layout.YButton) value);
			}
		}

	}
