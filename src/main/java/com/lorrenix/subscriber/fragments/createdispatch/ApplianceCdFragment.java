/*
 * Lets the user choose a product, then a brand and a problem for it, from three spinners, and
 * stores the choices on the dispatch before opening the appointment screen. The fragment is itself
 * the Retrofit callback for the product list, which is requested only when the products adapter is
 * first created. Picking a product calls updateBrandsAndProblems, which fills the brand and
 * problem spinners from the product's cached details or requests them through
 * ProductDetailsCallback. That callback caches the details on the product and refreshes the
 * spinners only if that product is still selected. Each spinner starts with a placeholder item,
 * and Next is enabled only when neither brand nor problem is a placeholder.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.SpinnerAdapter;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.entities.Product;
import com.lorrenix.subscriber.entities.ProductBrand;
import com.lorrenix.subscriber.entities.ProductProblem;
import com.lorrenix.subscriber.entities.responses.ProductDetailsResponse;
import com.lorrenix.subscriber.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApplianceCdFragment extends CreateDispatchFragment implements Callback<List<Product>> {
    /**
     * Placeholder items with id -1, kept at position 0 of each adapter and compared against the
     * selection to detect "nothing chosen".
     */
    private ProductBrand selectBrand;
    private ProductProblem selectProblem;
    private Product selectProduct;
    private Spinner spinnerBrands, spinnerProblems, spinnerProducts;
    private ArrayAdapter<ProductBrand> brandsAdapter;
    private ArrayAdapter<ProductProblem> problemsAdapter;
    private ArrayAdapter<Product> productsAdapter;
    /**
     * Requests still in flight are cancelled in onDestroy.
     */
    private Call<List<Product>> getProductsCall;
    private Call<ProductDetailsResponse> getProductDetailsCall;
    private View btnNext;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_appliance_cd;
    }

    @Override
    protected void initViews(View view) {
        setupProducts(view);
        setupBrands(view);
        setupProblems(view);
        btnNext = view.findViewById(R.id.fapl_cd_next);
        btnNext.setOnClickListener(v -> onNextClicked());
    }

    @Override
    protected void onCreateViewFinished() {
        AnalyticsHelper.getInstance().trackEvent("Subscriber: View Appliance Appointment Detail Select");
    }

    private void setupProducts(View view) {
        spinnerProducts = view.findViewById(R.id.fapl_cd_products_spinner);

        // Adapters are fields, so when the view is rebuilt for the same fragment instance the
        // existing items are reused and the product list is not fetched again.
        if (productsAdapter == null) {
            productsAdapter = new SpinnerAdapter<>(spinnerProducts.getContext());
            // The id of -1 keeps the placeholder out of detail requests, because
            // updateBrandsAndProblems only fetches details for ids above zero.
            selectProduct = new Product(-1, getString(R.string.select_product));
            productsAdapter.add(selectProduct);

            showProgress();
            getProductsCall = ServiceBuilder.getProductWS().getProducts();
            getProductsCall.enqueue(this);
        }

        spinnerProducts.setAdapter(productsAdapter);
        spinnerProducts.setOnItemSelectedListener((SimpleOnItemSelectedListener) ( parent, view1, position, id) -> updateBrandsAndProblems());
    }

    private void setupBrands(View view) {
        spinnerBrands = view.findViewById(R.id.fapl_cd_brands_spinner);

        if (brandsAdapter == null) {
            brandsAdapter = new SpinnerAdapter<>(spinnerBrands.getContext());
            selectBrand = new ProductBrand(-1, getString(R.string.select_brand));
            brandsAdapter.add(selectBrand);
        }

        spinnerBrands.setAdapter(brandsAdapter);
        spinnerBrands.setOnItemSelectedListener((SimpleOnItemSelectedListener) ( parent, view1, position, id) -> updateNextButton());
    }

    private void setupProblems(View view) {
        spinnerProblems = view.findViewById(R.id.fapl_cd_problems_spinner);

        if (problemsAdapter == null) {
            problemsAdapter = new SpinnerAdapter<>(spinnerProblems.getContext());
            selectProblem = new ProductProblem(-1, getString(R.string.select_problem));
            problemsAdapter.add(selectProblem);
        }

        spinnerProblems.setAdapter(problemsAdapter);
        spinnerProblems.setOnItemSelectedListener((SimpleOnItemSelectedListener) ( parent, view1, position, id) -> updateNextButton());
    }

    /**
     * Rebuilds the brand and problem lists for the selected product, each starting with its
     * placeholder, using cached details if present and otherwise requesting them.
     */
    private void updateBrandsAndProblems() {
        Product selectedProduct = (Product) spinnerProducts.getSelectedItem();

        brandsAdapter.clear();
        brandsAdapter.add(selectBrand);
        problemsAdapter.clear();
        problemsAdapter.addAll(selectProblem);
        if (selectedProduct.getDetailsResponse() != null) {
            List<ProductBrand> brands = selectedProduct.getDetailsResponse().getBrands();
            brandsAdapter.addAll(brands);

            // Positions are shifted by one for the placeholder item
            ProductBrand currentBrand = getDispatch().getProductBrand();
            if (currentBrand != null) {
                // indexOf returns -1 when the stored brand is not in the list, so the selection
                // becomes 0, the placeholder; a brand at list index 2 lands at spinner position 3.
                spinnerBrands.setSelection(brands.indexOf(currentBrand) + 1);
            }

            List<ProductProblem> problems = selectedProduct.getDetailsResponse().getProblems();
            problemsAdapter.addAll(problems);

            ProductProblem currentProblem = getDispatch().getProductProblem();
            if (currentProblem != null) {
                spinnerProblems.setSelection(problems.indexOf(currentProblem) + 1);
            }

            // Re-evaluates Next because refilling the lists may have left a placeholder or a
            // restored item selected.
            updateNextButton();
        } else if (selectedProduct.getId() > 0) {
            // Cancelling the earlier request keeps at most one details request in flight when the
            // user switches products quickly.
            if (getProductDetailsCall != null) {
                getProductDetailsCall.cancel();
            }
            getProductDetailsCall = ServiceBuilder.getProductWS().getProductDetails(selectedProduct.getId());
            getProductDetailsCall.enqueue(new ProductDetailsCallback(selectedProduct));
        }
    }

    private void updateNextButton() {
        // Enabled only when both brand and problem are real items; the product is covered
        // indirectly because brands and problems are filled only for a product with details.
        boolean currentValue = !selectBrand.equals(spinnerBrands.getSelectedItem()) &&
                !selectProblem.equals(spinnerProblems.getSelectedItem());
        btnNext.setEnabled(currentValue);
    }

    /**
     * The stored selections are what updateBrandsAndProblems and onResponse look up with indexOf
     * to restore the spinners later.
     */
    private void onNextClicked() {
        getDispatch().setProduct((Product)spinnerProducts.getSelectedItem());
        getDispatch().setProductBrand((ProductBrand)spinnerBrands.getSelectedItem());
        getDispatch().setProductProblem((ProductProblem)spinnerProblems.getSelectedItem());

        openNextScreen(AppointmentCdFragment.class, null);
    }

    @Override
    public void onDestroy() {
        RetrofitCallHelper.cancelCalls(getProductsCall, getProductDetailsCall);
        super.onDestroy();
    }

    @Override
    public void onResponse(Call<List<Product>> call,
                           Response<List<Product>> response) {
        hideProgress();

        // When the helper reports an error, the products adapter keeps only its placeholder.
        if (ErrorResponseHelper.handleError(getActivity(), response)) {
            return;
        }

        // Clearing and re-adding the placeholder keeps it at position 0 so the +1 offsets below
        // stay valid.
        productsAdapter.clear();
        productsAdapter.add(selectProduct);
        List<Product> results = response.body();
        productsAdapter.addAll(results);

        Product currentProduct = getDispatch().getProduct();
        if (currentProduct != null) {
            // Restoring the earlier product lets the spinner's selection listener load that
            // product's brands and problems.
            spinnerProducts.setSelection(results.indexOf(currentProduct) + 1);
        }
    }

    @Override
    public void onFailure(Call<List<Product>> call,
                          Throwable e) {
        hideProgress();
        ErrorResponseHelper.handleFailure(getActivity(), e);
    }

    /**
     * Remembers which product the request was made for, so a late response is stored on the right
     * product.
     */
    private class ProductDetailsCallback implements Callback<ProductDetailsResponse> {
        private Product product;

        public ProductDetailsCallback(Product product) {
            this.product = product;
        }

        @Override
        public void onResponse(Call<ProductDetailsResponse> call,
                               Response<ProductDetailsResponse> response) {
            if (ErrorResponseHelper.handleError(getActivity(), response)) {
                return;
            }

            // Caching the details on the product lets a later reselection fill the spinners
            // without a network call.
            product.setDetailsResponse(response.body());

            // If the user has moved to another product meanwhile, the spinners are left alone and
            // the details only stay cached.
            if (product.equals(spinnerProducts.getSelectedItem())) {
                updateBrandsAndProblems();
            }
        }

        @Override
        public void onFailure(Call<ProductDetailsResponse> call,
                              Throwable e) {
            ErrorResponseHelper.handleFailure(getActivity(), e);
        }
    }

}
