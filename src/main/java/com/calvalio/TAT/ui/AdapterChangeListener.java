/*
 * Callback that receives both the outgoing and the incoming WeightedAdapter.
 */
package com.calvalio.TAT.ui;

import com.calvalio.TAT.adapter.WeightedAdapter;

interface AdapterChangeListener {
	void onAdapterChanged(WeightedAdapter oldAdapter, WeightedAdapter newAdapter);
}
