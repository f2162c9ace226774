/*
 * Shows one scrolling list of reference information in two sections: additive codes, each with a
 * short hazard label, and laundry care symbols, each with its meaning. onCreateView inflates the
 * layout, finds the ListView and attaches the inner adapter. The adapter builds both tables once,
 * in its constructor, from string and drawable resources. It then flattens them into one position
 * range with a header row in front of each section, and getView maps each list position back to a
 * section and an index within it. Header rows report themselves as disabled, so only entry rows
 * can be selected.
 */
package com.galvanor.muslimakundaligi;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class FragmentQoshimchaMalumotlar extends BaseFragment {

    /**
     * Both fields are assigned in onCreateView and stay null until the view has been created.
     */
    ListView mLst;
    QoshimchaMalumotlarAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself; passing true would attach it there as well.
        View rootView = inflater.inflate(R.layout.fragment_qoshimcha_malumotlar,
                container, false);

        mLst = (ListView) rootView.findViewById(R.id.list);
        // The adapter resolves all of its text in its constructor, so it needs a valid context at
        // this point, and it takes the strings in that context's current configuration.
        mAdapter = new QoshimchaMalumotlarAdapter(getContext());
        mLst.setAdapter(mAdapter);

        return rootView;
    }


    /**
     * Serves two fixed tables as one flat list: position 0 is the first header, then the element
     * rows, then the second header, then the symbol rows.
     */
    public class QoshimchaMalumotlarAdapter extends BaseAdapter {
        /**
         * Used both to resolve strings in the constructor and to get the inflater and resources in
         * getView.
         */
        private Context mContext;


        String elementlarHeader;
        /**
         * Keys are the string resource ids of the additive codes and values are already-resolved
         * label texts; getView passes the key to setText, so the code text comes from the
         * resource, not from this map.
         */
        SparseArray<String> elementlarList;

        String belgilarHeader;
        /**
         * Keys are drawable resource ids of the symbol images and values are their resolved
         * descriptions.
         */
        SparseArray<String> belgilarList;


        /**
         * Fills both tables eagerly, so getView only indexes into them and never reads these
         * resources again.
         */
        public QoshimchaMalumotlarAdapter(Context context)
        {
            mContext = context;

            elementlarHeader = mContext.getString(R.string.zararli_elementlar);
            belgilarHeader = mContext.getString(R.string.kir_yuvish_belgilari);


            elementlarList = new SparseArray<>();
            belgilarList = new SparseArray<>();


            // SparseArray keeps its keys in ascending order, so rows are listed by resource id
            // value and not necessarily in the order of these calls; appending a key that is
            // already present replaces its value. Many codes deliberately share the same label
            // string.
            elementlarList.append(R.string.E_102, mContext.getString(R.string.elementlar_havfli));
            elementlarList.append(R.string.E_103, mContext.getString(R.string.elementlar_taqiqlangan));
            elementlarList.append(R.string.E_104, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_105, mContext.getString(R.string.elementlar_taqiqlangan));
            elementlarList.append(R.string.E_106, mContext.getString(R.string.elementlar_taqiqlangan));
            elementlarList.append(R.string.E_110, mContext.getString(R.string.elementlar_havfli));
            elementlarList.append(R.string.E_111, mContext.getString(R.string.elementlar_taqiqlangan));
            elementlarList.append(R.string.E_120, mContext.getString(R.string.elementlar_havfli));
            elementlarList.append(R.string.E_121, mContext.getString(R.string.elementlar_taqiqlangan));
            elementlarList.append(R.string.E_122, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_123, mContext.getString(R.string.elementlar_juda_havfli));
            elementlarList.append(R.string.E_124, mContext.getString(R.string.elementlar_havfli));
            elementlarList.append(R.string.E_125, mContext.getString(R.string.elementlar_taqiqlangan));
            elementlarList.append(R.string.E_126, mContext.getString(R.string.elementlar_taqiqlangan));
            elementlarList.append(R.string.E_127, mContext.getString(R.string.elementlar_havfli));
            elementlarList.append(R.string.E_130, mContext.getString(R.string.elementlar_taqiqlangan));
            elementlarList.append(R.string.E_131, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_141, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_142, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_150, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_151, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_152, mContext.getString(R.string.elementlar_taqiqlangan));
            elementlarList.append(R.string.E_160А, mContext.getString(R.string.elementlar_havfli));
            elementlarList.append(R.string.E_161, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_171, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_173, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_180, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_191, mContext.getString(R.string.elementlar_taqiqlangan));
            elementlarList.append(R.string.E_210, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_211, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_212, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_213, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_215, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_216, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_217, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_220, mContext.getString(R.string.elementlar_b1_vitaminini_yoq_qiladi));
            elementlarList.append(R.string.E_221, mContext.getString(R.string.elementlar_xazm_qilishni_buzadi));
            elementlarList.append(R.string.E_222, mContext.getString(R.string.elementlar_xazm_qilishni_buzadi));
            elementlarList.append(R.string.E_223, mContext.getString(R.string.elementlar_xazm_qilishni_buzadi));
            elementlarList.append(R.string.E_224, mContext.getString(R.string.elementlar_xazm_qilishni_buzadi));
            elementlarList.append(R.string.E_226, mContext.getString(R.string.elementlar_xazm_qilishni_buzadi));
            elementlarList.append(R.string.E_230, mContext.getString(R.string.elementlar_teri_uchun_zararli));
            elementlarList.append(R.string.E_231, mContext.getString(R.string.elementlar_teri_uchun_zararli));
            elementlarList.append(R.string.E_232, mContext.getString(R.string.elementlar_teri_uchun_zararli));
            elementlarList.append(R.string.E_233, mContext.getString(R.string.elementlar_teri_uchun_zararli));
            elementlarList.append(R.string.E_238, mContext.getString(R.string.elementlar_teri_uchun_zararli));
            elementlarList.append(R.string.E_239, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_240, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_241, mContext.getString(R.string.elementlar_shubhali));
            elementlarList.append(R.string.E_250, mContext.getString(R.string.elementlar_qon_bosimini_buzadi));
            elementlarList.append(R.string.E_251, mContext.getString(R.string.elementlar_qon_bosimini_buzadi));
            elementlarList.append(R.string.E_252, mContext.getString(R.string.elementlar_gipertnoiyada_havfli));
            elementlarList.append(R.string.E_271, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_311, mContext.getString(R.string.elementlar_allergen));
            elementlarList.append(R.string.E_312, mContext.getString(R.string.elementlar_allergen));
            elementlarList.append(R.string.E_313, mContext.getString(R.string.elementlar_allergen));
            elementlarList.append(R.string.E_320, mContext.getString(R.string.elementlar_jigar_va_buyrak_xastaligi));
            elementlarList.append(R.string.E_321, mContext.getString(R.string.elementlar_jigar_va_buyrak_xastaligi));
            elementlarList.append(R.string.E_322, mContext.getString(R.string.elementlar_jigar_va_buyrak_xastaligi));
            elementlarList.append(R.string.E_330, mContext.getString(R.string.elementlar_konserogen_modda));
            elementlarList.append(R.string.E_338, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_339, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_340, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_341, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_407, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_450, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_450А, mContext.getString(R.string.elementlar_havfli));
            elementlarList.append(R.string.E_453, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_455, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_456, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_461, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_462, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_463, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_465, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_466, mContext.getString(R.string.elementlar_ichaklar_xastaligi));
            elementlarList.append(R.string.E_477, mContext.getString(R.string.elementlar_shubhali));

            // Ordering again follows the numeric drawable ids, so ls_44 appended before ls_33
            // still lands wherever its id sorts. Some different symbols share one description, for
            // example ls_30 and ls_40, or ls_38 and ls_43.
            belgilarList.append(R.drawable.ls_01, mContext.getString(R.string.yuvish_belgisi_dazmollash_mumkin));
            belgilarList.append(R.drawable.ls_02, mContext.getString(R.string.yuvish_belgisi_yuqori_harorat_mumkin));
            belgilarList.append(R.drawable.ls_03, mContext.getString(R.string.yuvish_belgisi_orta_harorat_mumkin));
            belgilarList.append(R.drawable.ls_04, mContext.getString(R.string.yuvish_belgisi_past_harorat_mumkin));
            belgilarList.append(R.drawable.ls_05, mContext.getString(R.string.yuvish_belgisi_dazmollash_mumkin_emas));
            belgilarList.append(R.drawable.ls_06, mContext.getString(R.string.yuvish_belgisi_parlash_mumkin_emas));

            belgilarList.append(R.drawable.ls_11, mContext.getString(R.string.yuvish_belgisi_yuqori_haroratda_quritish_mumkin));
            belgilarList.append(R.drawable.ls_12, mContext.getString(R.string.yuvish_belgisi_orta_haroratda_quritish_mumkin));
            belgilarList.append(R.drawable.ls_13, mContext.getString(R.string.yuvish_belgisi_avaylab_quritish_mumkin));
            belgilarList.append(R.drawable.ls_14, mContext.getString(R.string.yuvish_belgisi_mashina_va_sushilka_mumkin_emas));
            belgilarList.append(R.drawable.ls_15, mContext.getString(R.string.yuvish_belgisi_mashina_va_sushilka_mumkin));

            belgilarList.append(R.drawable.ls_21, mContext.getString(R.string.yuvish_belgisi_umum_qabul_qilingan_kimyo_mumkin));
            belgilarList.append(R.drawable.ls_22, mContext.getString(R.string.yuvish_belgisi_kimyoviy_va_quruq_tozalash_mumkin));
            belgilarList.append(R.drawable.ls_23, mContext.getString(R.string.yuvish_belgisi_kimyoviy_tozalash_mumkin_emas));

            belgilarList.append(R.drawable.ls_25, mContext.getString(R.string.yuvish_belgisi_oqartirish_mumkin));
            belgilarList.append(R.drawable.ls_26, mContext.getString(R.string.yuvish_belgisi_mahsulotni_oqartirish_umuman_mumkin_emas));
            belgilarList.append(R.drawable.ls_27, mContext.getString(R.string.yuvish_belgisi_hlorli_oqartirish_mumkin));
            belgilarList.append(R.drawable.ls_28, mContext.getString(R.string.yuvish_belgisi_hlorsiz_oqartirish_mumkin));

            belgilarList.append(R.drawable.ls_30, mContext.getString(R.string.yuvish_belgisi_qaynatib_yuvishga_ruhsat));
            belgilarList.append(R.drawable.ls_31, mContext.getString(R.string.yuvish_belgisi_yuvilmasin_faqat_kimyoviy_tozalash));
            belgilarList.append(R.drawable.ls_44, mContext.getString(R.string.yuvish_belgisi_faqat_qolda_yuvilsin));
            belgilarList.append(R.drawable.ls_33, mContext.getString(R.string.yuvish_belgisi_faqat_qolda_avaylab_yuvilsin));
            belgilarList.append(R.drawable.ls_36_1, mContext.getString(R.string.yuvish_belgisi_korsatilgan_haroratda_yuvilsin));
            belgilarList.append(R.drawable.ls_34, mContext.getString(R.string.yuvish_belgisi_kam_ishqalash_bilan_yuvilsin));
            belgilarList.append(R.drawable.ls_40, mContext.getString(R.string.yuvish_belgisi_qaynatib_yuvishga_ruhsat));

            belgilarList.append(R.drawable.ls_38, mContext.getString(R.string.yuvish_belgisi_50_darajagacha_mumkin));
            belgilarList.append(R.drawable.ls_41, mContext.getString(R.string.yuvish_belgisi_30_darajada_mumkin));
            belgilarList.append(R.drawable.ls_42, mContext.getString(R.string.yuvish_belgisi_40_darajali_suvda_mumkin));
            belgilarList.append(R.drawable.ls_43, mContext.getString(R.string.yuvish_belgisi_50_darajagacha_mumkin));


        }


        @Override
        public int getCount() {
            // One row per entry plus the two header rows; with 3 elements and 2 symbols this gives
            // 7 positions, 0 to 6.
            return elementlarList.size() + belgilarList.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            // No data object is exposed, so getItemAtPosition on the list returns null for every
            // row.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, so they are not stable if either table changes.
            return position;
        }


        // Rows: elements header, element rows, laundry symbols header, symbol rows
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every branch below either creates a holder or takes one from a recycled row, so
            // holder is non-null by the binding step.
            ViewHolder holder = null;

            // Builds a new row when there is no recycled view or the recycled view carries no
            // holder in its tag; the position decides which of the three layouts is inflated.
            if (convertView == null || convertView.getTag() == null) {

                LayoutInflater vi = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                holder = new ViewHolder();


                // Header positions are 0 and elementlarList.size() + 1; with 3 elements the second
                // header sits at position 4.
                if (position == 0 || position == elementlarList.size() + 1) {
                    convertView = vi.inflate(R.layout.item_malumotlar_header, null);
                    holder.textView1 = (TextView) convertView.findViewById(R.id.header);
                } else if (position <= elementlarList.size()) {
                    convertView = vi.inflate(R.layout.item_zararli_elementlar, null);
                    elementlarList.get(position);
                    holder.textView1 = (TextView) convertView.findViewById(R.id.belgi);
                    holder.textView2 = (TextView) convertView.findViewById(R.id.belgi_izohi);
                } else {
                    convertView = vi.inflate(R.layout.item_kir_yuvish_belgilari, null);
                    belgilarList.get(position - elementlarList.size() - 1);
                    holder.image = (ImageView) convertView.findViewById(R.id.belgi);
                    holder.textView1 = (TextView) convertView.findViewById(R.id.belgi_izohi);
                }

            }
            else
            {
                // A recycled row brings its holder along, so the views are not looked up again.
                holder = (ViewHolder) convertView.getTag();
            }


            // The binding step repeats the same position tests as the inflation step, so a row is
            // always filled through the fields that its own layout branch set.
            if (position == 0) {
                holder.textView1.setText(elementlarHeader);
            } else if (position == elementlarList.size() + 1) {
                holder.textView1.setText(belgilarHeader);
            } else if (position <= elementlarList.size()) {
                // Subtracting one skips the first header, so position 1 reads index 0 of the
                // element table.
                position--;
                // keyAt returns an int, which TextView.setText treats as a string resource id, so
                // the code text is loaded from resources at this point.
                holder.textView1.setText(elementlarList.keyAt(position));
                holder.textView2.setText(elementlarList.valueAt(position));
            } else {
                // Subtracts the element rows and both headers; with 3 elements, position 5 becomes
                // symbol index 0 and position 6 becomes index 1.
                position = position - elementlarList.size() - 2;
                // The key is a drawable id, so the image is loaded from resources each time the
                // row is bound.
                holder.image.setImageDrawable(mContext.getResources().getDrawable(belgilarList.keyAt(position)));
                holder.textView1.setText(belgilarList.valueAt(position));
            }


            return convertView;
        }


        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each position instead of
            // treating every row as selectable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // The two header positions can't be clicked or selected; all other rows fall back to
            // the default, which is enabled.
            if (position == 0 || position == elementlarList.size() + 1)
                return false;
            return super.isEnabled(position);
        }


        /**
         * Caches the views of one row: textView1 holds the header text, the code text or the
         * symbol description depending on the row type, textView2 is used only by element rows and
         * image only by symbol rows.
         */
        private class ViewHolder {
            private TextView textView1;
            private TextView textView2;
            private ImageView image;
        }
    }
}
