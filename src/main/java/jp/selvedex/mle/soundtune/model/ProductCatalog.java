/*
 * Keeps an in-memory catalog of five products, along with the ids a caller has marked purchased or
 * unlocked, and shares it through a lazily created singleton. populate fills the product list and
 * id map, numbering the products 0 to 4 in insertion order, and makes only product 0 available.
 * getProduct records a purchase and unlock records an unlock of an available product; both notify
 * every registered Listener. consumePendingIds returns both sets of ids and empties them. The
 * catalog and its products are Parcelable, writing the products and the three id lists but not the
 * listeners.
 */
package jp.selvedex.mle.soundtune.model;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.selvedex.mle.soundtune.R;

public class ProductCatalog implements Parcelable {

    /**
     * Each type carries a display name and a packed color int.
     */
    public enum ProductType {
        LiveSimulation("Live Simulation", 0x05e6e0),
        PresetEQ("Preset EQ", 0xcd830f),
        Subscription("Auto-Renewable Subscription", 0xff00ff00);

        public final String displayName;
        public final int color;

        ProductType(String displayName, int color) {
            this.displayName = displayName;
            this.color = color;
        }
    }

    public static class Product implements Parcelable {

        /**
         * Means that no id has been set yet. addProduct replaces it with nextProductId, and
         * ownerId keeps it unless a parcel supplies another value.
         */
        public static int unassignedId = -1;

        private int id;
        private ProductType type;
        private int ownerId = unassignedId;
        private int sortOrder;
        private String title;
        private String description;
        private float price;
        private ProductCatalog.Currency currency;

        Product(int id, ProductType type, int sortOrder, String title, String description, float price, ProductCatalog.Currency currency) {
            this.id = id;
            this.type = type;
            this.sortOrder = sortOrder;
            this.title = title;
            this.description = description;
            this.price = price;
            this.currency = currency;
        }

        public ProductType getType() {
            return type;
        }

        public int getId() {
            return id;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Locale.ENGLISH fixes the decimal point; USD and 0.99 give "$ 0.99", with a space after
         * the symbol and two decimals.
         */
        public String getFormattedPrice() {
            return String.format(Locale.ENGLISH, "%s %.2f", currency.symbol, price);
        }

        /**
         * Reads fields in the same order writeToParcel writes them; changing one side without the
         * other shifts every later field. From API 33 the typed readSerializable overload is used,
         * and older releases use the untyped one with a cast.
         */
        private Product(Parcel in) {
            this.id = in.readInt();
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= 33) this.type = (ProductType) in.readSerializable(ProductType.class.getClassLoader(), ProductType.class);
            else this.type = (ProductType) in.readSerializable();
            this.ownerId = in.readInt();
            this.sortOrder = in.readInt();
            this.title = in.readString();
            this.description = in.readString();
            this.price = in.readFloat();
            if (sdkInt >= 33) this.currency = in.readSerializable(Currency.class.getClassLoader(), Currency.class);
            else this.currency = (Currency)in.readSerializable();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeSerializable(this.type);
            dest.writeInt(this.ownerId);
            dest.writeInt(this.sortOrder);
            dest.writeString(this.title);
            dest.writeString(this.description);
            dest.writeFloat(this.price);
            dest.writeSerializable(this.currency);
        }

        public static final Creator<Product> CREATOR = new Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel source) {
                return new Product(source);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };
    }

    /**
     * Receives the id of a product whose purchase or unlock was just recorded.
     */
    public interface Listener {
        void onProductChanged(int productId);
    }

    private static ProductCatalog instance = null;

    /**
     * Creates the catalog on the first call and ignores context afterwards; the context is used
     * only to read the description string.
     */
    public static ProductCatalog getInstance(Context context) {
        if (instance == null) {
            instance = new ProductCatalog(context);
        }
        return instance;
    }

    private List<Product> products;
    private Map<Integer, Product> productsById;
    private List<Integer> purchasedIds;
    private List<Integer> availableIds;
    private List<Integer> unlockedIds;
    private List<ProductCatalog.Listener> listeners;

    ProductCatalog(Context context) {
        products = new ArrayList<Product>();
        productsById = new HashMap<Integer, Product>();
        // Iterating these CopyOnWriteArrayLists never throws ConcurrentModificationException, even
        // if they change during the loop; the parcel constructor uses plain ArrayLists instead.
        purchasedIds = new CopyOnWriteArrayList<Integer>();
        availableIds = new ArrayList<Integer>();
        unlockedIds = new CopyOnWriteArrayList<Integer>();
        listeners = new ArrayList<ProductCatalog.Listener>();
        populate(context);
    }

    private void populate(Context context) {

        // Every product gets the same description string from resources.
        String dummyDescription = context.getResources().getString(R.string.dev_long_string);

        // Products are passed with unassignedId, so addProduct numbers them 0 to 4 in this order,
        // from Opera Hall 0 to Annual Full Access Pass 4.
        this.addProduct(new Product(
            Product.unassignedId,
            ProductType.LiveSimulation,
            0,
            "Opera Hall",
            dummyDescription,
            0.99f,
            Currency.USD
        ));

        this.addProduct(new Product(
            Product.unassignedId,
            ProductType.LiveSimulation,
            0,
            "DJ Dance Party",
            dummyDescription,
            0.99f,
            Currency.USD
        ));

        this.addProduct(new Product(
            Product.unassignedId,
            ProductType.LiveSimulation,
            0,
            "Heaaaavy Metal",
            dummyDescription,
            1.99f,
            Currency.USD
        ));

        this.addProduct(new Product(
            Product.unassignedId,
            ProductType.LiveSimulation,
            0,
            "Smooth Bosa",
            dummyDescription,
            1.99f,
            Currency.USD
        ));

        this.addProduct(new Product(
            Product.unassignedId,
            ProductType.Subscription,
            0,
            "Annual Full Access Pass",
            dummyDescription,
            4.99f,
            Currency.USD
        ));

        // Only id 0 (Opera Hall) is made available, so getAvailableProducts and unlock work with
        // that product alone.
        availableIds.add(0);
    }

    @NonNull
    public List<Product> getProductsByType(@Nullable ProductType type) {
        // Types are matched by identity and a new list is built on each call; a null type matches
        // only products whose type is null, and none of the populated ones are.
        List<ProductCatalog.Product> results = new ArrayList<ProductCatalog.Product>();
        for (ProductCatalog.Product product : products) {
            if (product.getType() == type) results.add(product);
        }
        return results;
    }

    @Nullable
    public Product getProductById(int productId) {
        return productsById.get(productId);
    }

    @NonNull
    public List<Product> getAvailableProducts() {
        // Lists the available ids that are not yet unlocked, in availableIds order; once product 0
        // is unlocked this returns an empty list.
        List<Product> results = new ArrayList<Product>();
        for (Integer id : availableIds) {
            if (!unlockedIds.contains(id)) results.add(productsById.get(id));
        }
        return results;
    }

    @NonNull
    public List<Product> getAvailableProductsByType(@Nullable ProductType type) {
        List<ProductCatalog.Product> results = new ArrayList<ProductCatalog.Product>();
        for (ProductCatalog.Product product : getAvailableProducts()) {
            if (product.getType() == type) results.add(product);
        }
        return results;
    }

    @NonNull
    public PurchaseState getPurchaseState(int productId) {
        // Unlocked is checked first, so a product that is both unlocked and purchased reports
        // Unlocked.
        if (isUnlocked(productId)) return PurchaseState.Unlocked;
        if (isPurchased(productId)) return PurchaseState.Purchased;
        return PurchaseState.None;
    }

    /**
     * 購入済みとして記録し、リスナーに通知する
     */
    @Nullable
    public ProductCatalog.Product getProduct(int productId) {
        ProductCatalog.Product product = null;
        // An unknown id returns null and notifies no one. A repeated call adds no duplicate id but
        // notifies listeners again.
        if (productsById.containsKey(productId)) {
            if (!purchasedIds.contains(productId)) purchasedIds.add(productId);
            product = productsById.get(productId);
        }
        if (product != null) {
            if (listeners != null) {
                for (ProductCatalog.Listener listener : listeners)
                    listener.onProductChanged(productId);
            }
        }
        return product;
    }

    /**
     * 利用可能な商品をアンロック済みとして記録し、リスナーに通知する
     */
    @Nullable
    public ProductCatalog.Product unlock(int productId) {
        ProductCatalog.Product product = null;
        // The id must both exist and be available. With the populated data, unlock(0) succeeds,
        // while unlock(2) returns null and records nothing.
        if (productsById.containsKey(productId) && availableIds.contains(productId)) {
            if (!unlockedIds.contains(productId)) unlockedIds.add(productId);
            product = productsById.get(productId);
        }
        if (product != null) {
            if (listeners != null) {
                for (ProductCatalog.Listener listener : listeners)
                    listener.onProductChanged(productId);
            }
        }
        return product;
    }

    public boolean isPurchased(int productId) {
        return purchasedIds.contains(productId);
    }

    public boolean isUnlocked(int productId) {
        return unlockedIds.contains(productId);
    }

    @NonNull
    public List<Integer> consumePendingIds() {
        // Collects purchased ids first, then the unlocked ids not already present, and clears both
        // lists. For example, purchased [2, 0] and unlocked [0, 3] give [2, 0, 3].
        List<Integer> pendingIds = new ArrayList<Integer>(purchasedIds);
        purchasedIds.clear();
        for (Integer id : unlockedIds) {
            if (!pendingIds.contains(id)) pendingIds.add(id);
        }
        unlockedIds.clear();
        return pendingIds;
    }

    private void addProduct(ProductCatalog.Product product) {
        // Keeps assigned ids unique by taking one above the current maximum. An explicit id is
        // kept as given; a duplicate would replace the earlier product in productsById while both
        // stay in products.
        if (product.id == ProductCatalog.Product.unassignedId) product.id = nextProductId();
        products.add(product);
        productsById.put(product.id, product);
    }

    private int nextProductId() {
        // Starting from 0 gives the first product id 0; with ids 0, 1 and 2 present, the next is
        // 3.
        int max = 0;
        for (Product product : products) {
            max = Math.max(max, product.id + 1);
        }
        return max;
    }

    public void addListener(ProductCatalog.Listener listener) {
        // A listener is registered at most once, as judged by equals.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ProductCatalog.Listener listener) {
        listeners.remove(listener);
    }

    /********************
     * Parcelable implementation
     ********************/
    private ProductCatalog(Parcel in) {
        // Listeners are not parcelled, so a restored catalog starts with none; it is also a
        // separate object from the one getInstance returns.
        this.listeners = new ArrayList<ProductCatalog.Listener>();
        this.products = in.createTypedArrayList(Product.CREATOR);
        this.purchasedIds = new ArrayList<Integer>();
        int sdkInt = Build.VERSION.SDK_INT;
        // Lists are read in writeToParcel's order: products, then purchased, available and
        // unlocked.
        if (sdkInt >= 33) in.readList(this.purchasedIds, Integer.class.getClassLoader(), Integer.class);
        else in.readList(this.purchasedIds, Integer.class.getClassLoader());
        this.availableIds = new ArrayList<Integer>();
        if (sdkInt >= 33) in.readList(this.availableIds, Integer.class.getClassLoader(), Integer.class);
        else in.readList(this.availableIds, Integer.class.getClassLoader());
        this.unlockedIds = new ArrayList<Integer>();
        if (sdkInt >= 33) in.readList(this.unlockedIds, Integer.class.getClassLoader(), Integer.class);
        else in.readList(this.unlockedIds, Integer.class.getClassLoader());
        // Reconstruct productsById
        this.productsById = new HashMap<Integer, Product>();
        // productsById is not written to the parcel, so it is rebuilt here from the product ids.
        for (ProductCatalog.Product product : products) {
            productsById.put(product.getId(), product);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.products);
        dest.writeList(this.purchasedIds);
        dest.writeList(this.availableIds);
        dest.writeList(this.unlockedIds);
    }

    public static final Parcelable.Creator<ProductCatalog> CREATOR = new Parcelable.Creator<ProductCatalog>() {
        @Override
        public ProductCatalog createFromParcel(Parcel source) {
            return new ProductCatalog(source);
        }

        @Override
        public ProductCatalog[] newArray(int size) {
            return new ProductCatalog[size];
        }
    };

    /********************
     * Support classes
     ********************/
    public enum Currency {
        USD("$"),
        /**
         * The symbol is built from a single code point, and getFormattedPrice prints it before the
         * amount.
         */
        JPY(new String(Character.toChars(0x00a5)));

        public final String symbol;
        Currency(String symbol) {
            this.symbol = symbol;
        }
    }

    public enum PurchaseState {
        /**
         * None holds 0 instead of a string resource id; only Unlocked and Purchased have labels.
         */
        None(0),
        Unlocked(R.string.purchase_state_unlocked),
        Purchased(R.string.purchase_state_purchased);

        public final int labelRes;
        PurchaseState(int labelRes) {
            this.labelRes = labelRes;
        }
    }

}
