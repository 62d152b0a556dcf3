/*
 * Adapts one SingleChatView to several callback interfaces, with mode choosing the view method.
 * The mapper, consumer and filter methods branch on mode, while run and convert ignore it and
 * always call triggerRefresh and createPath.
 */
package de.elbetec.gg.home.slides;

public final class SingleChatCallback implements functions.Mapper, de.elbetec.libs.utils.ListHelper.ListMapper, functions.RxConsumer, functions.ClickHandler, de.elbetec.libs.utils.ListHelper.ListFilter {

		public final int mode;
		public final SingleChatView view;

		public SingleChatCallback(final SingleChatView view, final int mode) {
			this.mode = mode;
			this.view = view;
		}

		@SuppressWarnings("unchecked")
		@Override
		public final Object apply(final Object value) {
			// Mode 0 confirms an export from a button; any other mode loads messages from a
			// parcel.
			switch (mode) {
				case 0:
					return view.confirmExport((de.elbetec.libs.layout.YButton) value);
				default:
					return view.loadMessages((de.elbetec.libs.common.RxParcel) value);
			}
		}

		@Override
		public final void accept(final Object value) {
			// Value types depend on mode: parcels for 3, 4, 7 and 9, a Long for 8, a String for
			// 11, a File for 12, and a Throwable for 10. Unlisted modes end in
			// showExportErrorPopUp, which also expects a Throwable.
			switch (mode) {
				case 2:
					view.showBusy((de.elbetec.libs.layout.YButton) value);
					return;
				case 3:
					view.saveOutgoingMessage((de.elbetec.libs.common.RxParcel) value);
					return;
				case 4:
					view.onSendResult((de.elbetec.libs.common.RxParcel) value);
					return;
				case 7:
					view.updatePaths((de.elbetec.libs.common.RxParcel) value);
					return;
				case 8:
					view.onCleanRefresh((java.lang.Long) value);
					return;
				case 9:
					view.saveFileMessage((de.elbetec.libs.common.RxParcel) value);
					return;
				case 10:
					view.showError((java.lang.Throwable) value);
					return;
				case 11:
					view.onActionClicked((String) value);
					return;
				case 12:
					view.openExportedFile((java.io.File) value);
					return;
				default:
					view.showExportErrorPopUp((java.lang.Throwable) value);
			}
		}

		@Override
		public final void run() {
			view.triggerRefresh();
		}

		@Override
		public final Object convert(final Object source) {
			return view.createPath((de.elbetec.gg.model.Message) source);
		}

		@Override
		public final boolean isIncluded(final Object object) {
			// Mode 14 keeps partners that pass the view's partner check; any other mode keeps the
			// user-child links the view accepts.
			switch (mode) {
				case 14:
					return view.isSamePartner((de.elbetec.gg.model.Partner) object);
				default:
					return view.isChildOfPartner((de.elbetec.gg.model.UserToChild) object);
			}
		}

	}
