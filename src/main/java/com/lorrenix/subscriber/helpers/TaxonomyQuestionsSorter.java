/*
 * Orders taxonomy questions by ascending order value; e.g. orders 3 and 1 give 3 - 1 = 2, so the
 * question with order 1 sorts first.
 */
package com.lorrenix.subscriber.helpers;

import com.lorrenix.subscriber.entities.TaxonomyQuestion;

import java.util.Comparator;

public class TaxonomyQuestionsSorter implements Comparator<TaxonomyQuestion> {

        @Override
        public int compare(TaxonomyQuestion o1, TaxonomyQuestion o2) {
                return o1.getOrder() - o2.getOrder();
        }

}
