package com.valrovel.mymoney;

/**
 * Implemented by ReportSumFragment, which uses it to redraw its date labels.
 */
interface updateParams {
   void UpdateParams();
}
