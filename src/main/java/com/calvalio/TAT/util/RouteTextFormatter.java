/*
 * Turns text holding <...> route tags into SpannableStrings whose tags are drawn as RouteImageSpan
 * images, and puts the result into TextViews. setAlertText also marks each newline with
 * AlertLineSpacingSpan, which adds a gap below that line.
 */
package com.calvalio.TAT.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.ServiceAlert;
import com.calvalio.TAT.ui.RouteImageSpan;
import com.calvalio.TAT.util.RouteImageUtility.RouteImageType;

public class RouteTextFormatter {

	public static void setRouteText(Placemark placemark, TextView view, ArrayAdapter adapter) {
	    @SuppressWarnings("StringBufferReplaceableByString")
	    StringBuilder text=new StringBuilder(placemark.getRoutesRepresentation());
		text.append(" ");	
		view.setText(formatText(view,adapter,text.toString(), RouteImageType.CAPTION));
		view.setVisibility(View.VISIBLE);
	}
	public static void setAlertText(ServiceAlert alert, TextView view, BaseAdapter adapter) {
        try {
			SpannableString str=formatText(view,adapter,alert.getContent(), RouteImageType.PLANNER);		
			// Indices from getContent match str because the SpannableString holds the same
			// characters; each span covers just the one newline character.
			int i = 0;
			while((i=alert.getContent().indexOf("\n",i))!=-1){
			    str.setSpan(new AlertLineSpacingSpan(), i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i++;
			}
			view.setText(str);
		} catch (Exception e) {
			view.setText((alert.getContent()));
		}
	}
	
	public static SpannableString formatRouteText(TextView view, String content, RouteImageType type){
		return formatText(view,null,content, type);
	}
	
	public static SpannableString formatText(TextView view,BaseAdapter adapter, String content, RouteImageType type) {
		SpannableString str=new SpannableString(content);
		int cursor=0;
		int yoffset = type == RouteImageType.PLANNER ? (int) DisplayUnits.dipToPx(1, view.getResources()) : 0;
		while((cursor=content.indexOf("<",cursor))!=-1){ // each <...> tag becomes a route image span
			int tagEnd=content.indexOf(">",cursor);
			String detail=content.substring(cursor+1, tagEnd);
			// The tag body splits on '|': "<A|B>" gives a span with A and B, "<A>" passes null as
			// the second part, and three or more parts leave the tag as plain text.
			String[] split = detail.split("\\|");
			if(split.length == 2)
                str.setSpan(new RouteImageSpan(view, adapter, split[0], split[1], type, yoffset), cursor, tagEnd+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if(split.length == 1)
                str.setSpan(new RouteImageSpan(view, adapter, split[0], null, type, yoffset), cursor, tagEnd+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Resuming at the '>' makes the next indexOf look past this tag.
            cursor=tagEnd;
		}
		return str;
		
	}
}
