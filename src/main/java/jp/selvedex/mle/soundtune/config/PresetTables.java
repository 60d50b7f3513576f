/*
 * Supplies region-keyed equalizer configuration and USB match lists as static shared values.
 * Region codes are compared case-sensitively against lower-case strings. RegionEqPresets builds
 * the selectable preset list for a region, DefaultEqPresets picks the starting preset, and
 * UsRegionCheck reports whether a code is anything other than "us". The three implementations hold
 * no fields, so one instance of each is kept in a static field for all callers. For the four named
 * regions and for the fallback, the preset DefaultEqPresets chooses always appears in the list
 * RegionEqPresets builds for the same code, so editing one table needs a matching edit to the
 * other.
 */
package jp.selvedex.mle.soundtune.config;

import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.sys.usb.UsbConnectionChecker;

/** Region-dependent preset tables and USB device lists. */
public final class PresetTables {

    /**
     * Mutable shared flag; starts false and changes only when other code assigns it.
     */
    public static boolean autoApply = false;

    /**
     * Mutable shared flag; starts false and changes only when other code assigns it.
     */
    public static boolean forceDefault = false;

    /**
     * Fixed three-byte sequence; final fixes only the array reference, so every user shares the
     * same elements and none may write to them.
     */
    public static final byte[] eqHeader = {0x00, 0x40, 0x06};

    /**
     * Fixed four-byte sequence, shared in the same way as eqHeader.
     */
    public static final byte[] ackHeader = {0x00, 0x00, 0x00, 0x01};

    /**
     * Stateless shared instance; each loadItems call still returns a freshly built array.
     */
    public static final EqualizerPreset.EqPresetItem.EqPresetItemFactory regionPresets = new RegionEqPresets();

    /**
     * Stateless shared instance; each create call returns a new EqualizerPreset.
     */
    public static final EqualizerPreset.EqPresetFactory defaultPresets = new DefaultEqPresets();

    /**
     * Shared resolver instance; UsRegionCheck below shows how each region code maps to the result.
     */
    public static final PrefManager.UnitModeResolver usRegionCheck = new UsRegionCheck();

    // VID/PID・アクセサリ情報 一覧
    public static final class UsbDeviceLists {
        /**
         * Two vendor/product id pairs with the same vendor value; Arrays.asList gives a fixed-size
         * list, so entries can be replaced but not added or removed, while the field itself can be
         * reassigned.
         */
        public static List<UsbConnectionChecker.VendorProductId> usbVidPids = Arrays.asList(
                new UsbConnectionChecker.VendorProductId(0x08E4, 0xFFFF),
                new UsbConnectionChecker.VendorProductId(0x08E4, 0x01ED)
        );
        /**
         * Seven accessory identities: one with its own manufacturer and the model string "ASP",
         * and six that share one manufacturer and take their model strings from DeqModelCatalog
         * labels, so a label change there changes these entries.
         */
        public static List<UsbConnectionChecker.AccessoryId> usbDeviceInfos = Arrays.asList(
                new UsbConnectionChecker.AccessoryId("Interface Co.,Ltd.", "ASP"),
                new UsbConnectionChecker.AccessoryId("Pioneer", DeqModelCatalog.DeqModel.DEQ_1000A.getLabel()),
                new UsbConnectionChecker.AccessoryId("Pioneer", DeqModelCatalog.DeqModel.DEQ_S1000A.getLabel()),
                new UsbConnectionChecker.AccessoryId("Pioneer", DeqModelCatalog.DeqModel.DEQ_1000A_MZ.getLabel()),
                new UsbConnectionChecker.AccessoryId("Pioneer", DeqModelCatalog.DeqModel.DEQ_1000A_MK2.getLabel()),
                new UsbConnectionChecker.AccessoryId("Pioneer", DeqModelCatalog.DeqModel.DEQ_S1000A2.getLabel()),
                new UsbConnectionChecker.AccessoryId("Pioneer", DeqModelCatalog.DeqModel.DEQ_1000A_MZ_MK2.getLabel())
        );
    }

    /**
     * Maps a region code to true for every value except the exact lower-case "us": "us" gives
     * false, while "US", "jp", the empty string and null all give true.
     */
    public static class UsRegionCheck implements PrefManager.UnitModeResolver {
        @Override
        public boolean isUnitModeRegion(String regionCode) {
            // The null test comes first, so a missing code counts as non-US instead of throwing.
            boolean nonUs = regionCode == null || !regionCode.equals("us");
            return nonUs;
        }
    }

    /**
     * Returns the selectable preset list for a region: "jp" and "in" give nine entries, "mx" and
     * "br" give ten, and any other code, including null, falls back to a nine-entry list. Each
     * list ends with the two custom slots for banks A and B, and entries keep the order written.
     */
    public static class RegionEqPresets implements EqualizerPreset.EqPresetItem.EqPresetItemFactory {
        @Override
        public EqualizerPreset.EqPresetItem[] loadItems(String locID) {
            // Placeholder only; every path replaces it, since a null or unmatched code leaves
            // otherRegion true.
            EqualizerPreset.EqPresetItem[] presetItems = new EqualizerPreset.EqPresetItem[0];
            boolean otherRegion = true;
            // A switch on a null String throws NullPointerException, so null skips straight to the
            // fallback.
            if (locID != null) {
                switch (locID) {
                    case "jp":
                        otherRegion = false;
                        // The only list that starts with FLAT; the others place FLAT just ahead of
                        // their custom slots.
                        presetItems = new EqualizerPreset.EqPresetItem[]{
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.FLAT),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.SUPER_BASS),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.POWERFUL),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.NATURAL),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.VOCAL),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.VIVID),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.DYNAMIC),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.CUSTOM, MultiBandEq.EqBank.A),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.CUSTOM, MultiBandEq.EqBank.B)
                        };
                        break;
                    case "in":
                        otherRegion = false;
                        presetItems = new EqualizerPreset.EqPresetItem[]{
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.SUPER_BASS),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.POWERFUL),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.TODOROKI),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.VOCAL),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.VIVID),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.DYNAMIC),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.FLAT),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.CUSTOM, MultiBandEq.EqBank.A),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.CUSTOM, MultiBandEq.EqBank.B)
                        };
                        break;
                    case "mx":
                        otherRegion = false;
                        // The fallback list with BANDA inserted after FLAT, giving ten entries.
                        presetItems = new EqualizerPreset.EqPresetItem[]{
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.SUPER_BASS),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.POWERFUL),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.NATURAL),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.VOCAL),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.VIVID),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.DYNAMIC),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.FLAT),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.BANDA),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.CUSTOM, MultiBandEq.EqBank.A),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.CUSTOM, MultiBandEq.EqBank.B)
                        };
                        break;
                    case "br":
                        otherRegion = false;
                        // Shares only FLAT and the custom slots with the other lists; its first
                        // seven presets appear in no other region.
                        presetItems = new EqualizerPreset.EqPresetItem[]{
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.POP_ROCK),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.ELETRONICA),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.SAMBA),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.SERTANEJO),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.PRO),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.JAZZ),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.FORRO),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.FLAT),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.CUSTOM, MultiBandEq.EqBank.A),
                                new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.CUSTOM, MultiBandEq.EqBank.B)
                        };
                        break;
                }
            }

            // Reached for null and for any code other than the four cases, such as "us" or "JP".
            if (otherRegion) {
                presetItems = new EqualizerPreset.EqPresetItem[]{
                        new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.SUPER_BASS),
                        new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.POWERFUL),
                        new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.NATURAL),
                        new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.VOCAL),
                        new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.VIVID),
                        new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.DYNAMIC),
                        new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.FLAT),
                        new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.CUSTOM, MultiBandEq.EqBank.A),
                        new EqualizerPreset.EqPresetItem(EqualizerPreset.EqPresetType.CUSTOM, MultiBandEq.EqBank.B)
                };
            }
            return presetItems;
        }
    }

    public static class DefaultEqPresets implements EqualizerPreset.EqPresetFactory {
        @Override
        public EqualizerPreset create(String locID) {
            // Only the band type is set here; other fields keep whatever the EqualizerPreset
            // constructor gives them.
            EqualizerPreset preset = new EqualizerPreset();
            boolean nonRegion = true;
            if (locID != null) {
                switch (locID) {
                    case "jp":
                        nonRegion = false;
                        preset.setBandType(EqualizerPreset.EqPresetType.FLAT);
                        break;
                    case "in":
                        nonRegion = false;
                        preset.setBandType(EqualizerPreset.EqPresetType.TODOROKI);
                        break;
                    case "mx":
                        nonRegion = false;
                        preset.setBandType(EqualizerPreset.EqPresetType.POWERFUL);
                        break;
                    case "br":
                        nonRegion = false;
                        preset.setBandType(EqualizerPreset.EqPresetType.POP_ROCK);
                        break;
                }
            }
            // Null or unmatched codes, for example "us", end here with POWERFUL.
            if (nonRegion) {
                preset.setBandType(EqualizerPreset.EqPresetType.POWERFUL);
            }
            return preset;
        }
    }
}
