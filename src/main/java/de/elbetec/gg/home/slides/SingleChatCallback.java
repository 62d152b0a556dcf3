package de.elbetec.gg.home.slides;

/**
 * The view is shared by every mode; mode only picks which static handler receives it along with
 * the cast argument.
 */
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
			// Only mode 0 confirms an export; any other mode, including modes used for accept,
			// loads messages.
			switch (mode) {
				case 0:
					return SingleChatView.confirmExport(view, (de.elbetec.libs.layout.YButton) value);
				default:
					return SingleChatView.loadMessages(view, (de.elbetec.libs.common.RxParcel) value);
			}
		}

		@Override
		public final void accept(final Object value) {
			// Each mode expects a different argument type, so for example mode 8 needs a Long and
			// modes 10 and the default a Throwable.
			switch (mode) {
				case 2:
					SingleChatView.showBusy(view, (de.elbetec.libs.layout.YButton) value);
					return;
				case 3:
					SingleChatView.saveOutgoingMessage(view, (de.elbetec.libs.common.RxParcel) value);
					return;
				case 4:
					SingleChatView.onSendResult(view, (de.elbetec.libs.common.RxParcel) value);
					return;
				case 7:
					SingleChatView.updatePaths(view, (de.elbetec.libs.common.RxParcel) value);
					return;
				case 8:
					SingleChatView.onCleanRefresh(view, (java.lang.Long) value);
					return;
				case 9:
					SingleChatView.saveFileMessage(view, (de.elbetec.libs.common.RxParcel) value);
					return;
				case 10:
					SingleChatView.showError(view, (java.lang.Throwable) value);
					return;
				case 11:
					SingleChatView.onActionClicked(view, (String) value);
					return;
				case 12:
					SingleChatView.openExportedFile(view, (java.io.File) value);
					return;
				default:
					SingleChatView.showExportError(view, (java.lang.Throwable) value);
			}
		}

		/**
		 * run and convert ignore mode and always trigger a refresh or build a path.
		 */
		@Override
		public final void run() {
			SingleChatView.triggerRefresh(view);
		}

		@Override
		public final Object convert(final Object source) {
			return SingleChatView.createPath(view, (de.elbetec.gg.model.Message) source);
		}

		@Override
		public final boolean isIncluded(final Object object) {
			// Only mode 14 compares partners; all other modes test child links.
			switch (mode) {
				case 14:
					return SingleChatView.isSamePartner(view, (de.elbetec.gg.model.Partner) object);
				default:
					return SingleChatView.isChildOfPartner(view, (de.elbetec.gg.model.UserToChild) object);
			}
		}

	}
