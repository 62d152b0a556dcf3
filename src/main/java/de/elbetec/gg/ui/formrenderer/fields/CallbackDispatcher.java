/*
 * Bundles many small callbacks into one object whose kind, fixed at construction, picks the branch
 * each interface method runs. The UI callbacks send YButton clicks to menu and fly-out handlers,
 * YLayout configuration to style helpers, and touch events to YButton predicates. The key
 * callbacks turn a serialized KeyRecord into CMAC or HMAC key material and wrap such keys in a
 * MacInstance, while readValue reports facts about the app and device from a Context. Each switch
 * falls to its default branch for any kind it does not list, so an unexpected kind still runs the
 * default handler. map, isIncluded, run and onError ignore kind.
 */
package de.elbetec.gg.ui.formrenderer.fields;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import builders.MultiBuilder;

import bytes.ByteSequence;

import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.messaging.t_2;

import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOutView;
import de.elbetec.gg.ui.sideMenu.MenuPanel;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.views.ViewWithTouchEvents;
import de.elbetec.libs.utils.ListHelper;

import functions.Action;
import functions.BiMapper;
import functions.ClickHandler;
import functions.RxConsumer;

import java.security.GeneralSecurityException;

import keys.KeyMaterial;

import listeners.ErrorListener;

import mac.CmacKeyData;
import mac.CmacPrefixes;
import mac.CmacSettings;
import mac.HmacConversions;
import mac.HmacKeyData;
import mac.HmacSettings;
import mac.MacVariants;

import primitives.MacInstance;

import proto.AesCmacKeyProto;
import proto.HmacKeyProto;

import secrets.SecretKeyBytes;

import serialization.KeyRecord;
import serialization.KeyRecordParser;
import serialization.KeySerialization;

import support.Helpers;

/**
 * Shared callback implementation; the behaviour is selected by {@code kind}.
 */
public final class CallbackDispatcher implements YLayout.YLayoutConfigurator, RxConsumer, ClickHandler, Action, ListHelper.ListFilter, BiMapper, KeyRecordParser, ErrorListener {
    /**
     * Selects the branch in every kind-dependent method, and the same number means different
     * things in different methods. For example, 4 is the left fly-out button in accept but falls
     * to the self-start style in configure.
     */
    public final int kind;

    public CallbackDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public void onError(Exception e) {}

    @Override
    public void accept(Object obj) {
        int kind = this.kind;
        // The cast happens before the switch, so any argument that is not a YButton fails with
        // ClassCastException whatever the kind.
        YButton yButton = (YButton) obj;
        switch (kind) {
            case 4:
                FlyOutView.onLeftButtonClick(yButton);
                return;
            case 6:
                MenuPanel.openImprintWebsite(yButton);
                return;
            case 16:
                MenuPanel.openTermsWebsite(yButton);
                return;
            // Every kind other than 4, 6 and 16 opens the privacy website.
            default:
                MenuPanel.openPrivacyWebsite(yButton);
                return;
        }
    }

    @Override
    public KeyMaterial parse(KeySerialization serialization) throws GeneralSecurityException {
        int kind = this.kind;
        // Only kind 22 parses as CMAC; every other kind, including the 21 that createPrimitive
        // uses for CMAC, parses the record as an HMAC key.
        KeyRecord record = (KeyRecord) serialization;
        switch (kind) {
            case 22:
                // The type URL check sits outside the try, so a mismatch reaches the caller as
                // IllegalArgumentException rather than being turned into GeneralSecurityException.
                if (!record.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesCmacKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesCmacParameters.parseParameters");
                }
                try {
                    // Parsing uses the empty extension registry; malformed bytes raise
                    // InvalidProtocolBufferException, which the catch below rethrows as
                    // GeneralSecurityException with a fixed message.
                    AesCmacKeyProto keyProto = AesCmacKeyProto.parseFrom(record.value, ExtensionRegistryLite.getEmptyRegistry());
                    // Any proto version other than 0 is rejected; this GeneralSecurityException is
                    // not caught below and keeps its own message.
                    if (keyProto.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    MultiBuilder parametersBuilder = new MultiBuilder(14);
                    parametersBuilder.first = null;
                    parametersBuilder.second = null;
                    // The default variant is assigned first and then replaced below by the variant
                    // derived from the record's prefix type, so the prefix type decides the final
                    // value.
                    parametersBuilder.third = MacVariants.CMAC_DEFAULT;
                    // Key size is the length of the stored key bytes, so a 32-byte key value gives
                    // key size 32; the tag size comes from the proto's params.
                    parametersBuilder.setKeySize(keyProto.getKeyValue().size());
                    parametersBuilder.setTagSize(keyProto.getParams().getTagSize());
                    parametersBuilder.third = CmacPrefixes.toVariant(record.prefixType);
                    CmacSettings parameters = parametersBuilder.buildCmacParameters();
                    MultiBuilder keyBuilder = new MultiBuilder(13);
                    keyBuilder.second = null;
                    keyBuilder.third = null;
                    keyBuilder.first = parameters;
                    byte[] keyBytes = keyProto.getKeyValue().l();
                    keyBuilder.second = new SecretKeyBytes(ByteSequence.copyFrom(keyBytes));
                    // The record's id requirement is copied into the key as read.
                    keyBuilder.third = record.idRequirement;
                    return keyBuilder.buildCmacKey();
                } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                    throw new GeneralSecurityException("Parsing AesCmacKey failed");
                }
            default:
                if (!record.typeUrl.equals("type.googleapis.com/google.crypto.tink.HmacKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to HmacProtoSerialization.parseKey");
                }
                try {
                    HmacKeyProto hmacKey = HmacKeyProto.parseFrom(record.value, ExtensionRegistryLite.getEmptyRegistry());
                    if (hmacKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    t_2 hmacParameters = new t_2();
                    hmacParameters.a = null;
                    hmacParameters.b = null;
                    hmacParameters.c = null;
                    // Same order as the CMAC branch: defaults are assigned first, then overwritten
                    // from the proto and the record, with the hash type converted from the proto
                    // params.
                    hmacParameters.d = MacVariants.HMAC_DEFAULT;
                    hmacParameters.a = hmacKey.getKeyValue().size();
                    hmacParameters.b = hmacKey.getParams().getTagSize();
                    hmacParameters.c = HmacConversions.toHashType(hmacKey.getParams().getHash());
                    hmacParameters.d = HmacConversions.toVariant(record.prefixType);
                    HmacSettings parameters = hmacParameters.c();
                    MultiBuilder keyBuilder = new MultiBuilder(15);
                    keyBuilder.second = null;
                    keyBuilder.third = null;
                    keyBuilder.first = parameters;
                    byte[] keyBytes = hmacKey.getKeyValue().l();
                    keyBuilder.second = new SecretKeyBytes(ByteSequence.copyFrom(keyBytes));
                    keyBuilder.third = record.idRequirement;
                    return keyBuilder.buildHmacKey();
                } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                    throw new GeneralSecurityException("Parsing HmacKey failed");
                }
        }
    }

    @Override
    public void configure(YLayout yLayout) {
        // Kinds 0 to 3 and 5 go to radiobox or fly-out layout helpers, and 8, 9 and 11 to 14 go to
        // menu panel styles. Any other kind, such as 4, 6 or 10, gets the self-start style.
        switch (kind) {
            case 0:
                RadioboxFieldView.styleIcon(yLayout);
                return;
            case 1:
                FlyOutView.positionOverlay(yLayout);
                return;
            case 2:
                FlyOutView.styleBody(yLayout);
                return;
            case 3:
                FlyOutView.styleHeader(yLayout);
                return;
            case 5:
                FlyOutView.collapseLayout(yLayout);
                return;
            case 8:
                MenuPanel.applyScrollableStyle(yLayout);
                return;
            case 9:
                MenuPanel.applyBlockColumnStyle(yLayout);
                return;
            case 11:
                MenuPanel.applyHeaderRowStyle(yLayout);
                return;
            case 12:
                MenuPanel.applyHeaderContentStyle(yLayout);
                return;
            case 13:
                MenuPanel.applyEdgeOverlayStyle(yLayout);
                return;
            case 14:
                MenuPanel.applyBlockColumnPaddedStyle(yLayout);
                return;
            default:
                MenuPanel.applySelfStartStyle(yLayout);
                return;
        }
    }

    @Override
    public boolean test(Object obj) {
        int kind = this.kind;
        // Only kind 19 tests for a long press; every other kind accepts an event released inside
        // the button.
        ViewWithTouchEvents.Event event = (ViewWithTouchEvents.Event) obj;
        switch (kind) {
            case 19:
                return YButton.isLongPressed(event);
            default:
                return YButton.isReleaseInside(event);
        }
    }

    @Override
    public Object map(Object obj, Object obj2) {
        // Ignores kind and attaches both inputs as metadata to an RxParcel built from an empty
        // string, the second argument under user and the first under btn, so callers must pass the
        // button first.
        return new RxParcel("").setMeta("user", obj2).setMeta("btn", obj);
    }

    /**
     * Kind 21 wraps CmacKeyData and any other kind wraps HmacKeyData in a MacInstance. The
     * instance is returned only when the Helpers check passes; otherwise GeneralSecurityException
     * is thrown. A key of the other type fails the cast with ClassCastException.
     */
    public Object createPrimitive(KeyMaterial key) throws GeneralSecurityException {
        switch (kind) {
            case 21:
                {
                    CmacKeyData cmacKey = (CmacKeyData) key;
                    MacInstance mac = new MacInstance(cmacKey);
                    if (!Helpers.isAllowedInFipsMode(1)) {
                        throw new GeneralSecurityException("Can not use AES-CMAC in FIPS-mode.");
                    }
                    return mac;
                }
            default:
                {
                    HmacKeyData hmacKey = (HmacKeyData) key;
                    MacInstance mac = new MacInstance(hmacKey);
                    if (!Helpers.isAllowedWithBoringCrypto(2)) {
                        throw new GeneralSecurityException("Can not use HMAC in FIPS-mode, as BoringCrypto module is not available.");
                    }
                    return mac;
                }
        }
    }

    /**
     * Returns a string for each kind: targetSdkVersion for 26, minSdkVersion for 27, a device form
     * factor for 28, and installer-derived text otherwise. A missing ApplicationInfo, feature or
     * installer gives an empty string.
     */
    public String readValue(Context context) {
        switch (kind) {
            case 26:
                {
                    ApplicationInfo applicationInfo = context.getApplicationInfo();
                    // For example, an app targeting API 33 yields "33".
                    return applicationInfo != null ? String.valueOf(applicationInfo.targetSdkVersion) : "";
                }
            case 27:
                {
                    ApplicationInfo applicationInfo = context.getApplicationInfo();
                    return applicationInfo != null ? String.valueOf(applicationInfo.minSdkVersion) : "";
                }
            case 28:
                // Features are tested in the order television, watch, automotive, embedded, and
                // the first match wins. A device reporting both television and embedded yields
                // "tv", and one reporting none yields an empty string.
                return context.getPackageManager().hasSystemFeature("android.hardware.type.television") ? "tv"
                        : context.getPackageManager().hasSystemFeature("android.hardware.type.watch") ? "watch"
                        : context.getPackageManager().hasSystemFeature("android.hardware.type.automotive") ? "auto"
                        : context.getPackageManager().hasSystemFeature("android.hardware.type.embedded") ? "embedded"
                        : "";
            default:
                {
                    String installerPackageName = context.getPackageManager()
                            .getInstallerPackageName(context.getPackageName());
                    // A null installer name gives an empty string; otherwise the name is passed to
                    // FirebaseCommonRegistrar.a and that result is returned.
                    return installerPackageName != null ? FirebaseCommonRegistrar.a(installerPackageName) : "";
                }
        }
    }

    @Override
    public boolean isIncluded(Object obj) {
        // Keeps only fields that are not valid, so filtering a list with this leaves the fields
        // still failing validation; an item that is not a Field fails the cast.
        return !((Field) obj).isValid();
    }

    @Override
    public void run() {
        // Ignores kind and always delegates to MenuPanel.noOpAction.
        MenuPanel.noOpAction();
    }
}
