/*
 * A list adapter that holds no state and reads everything live from the MOPlatform singleton. The
 * row count comes from getAuthsCount. Each row's data comes from the id array returned by
 * getAuthIds at that position, resolved with getAuth. getView reuses or inflates a row, shades
 * rows alternately, and fills in the auth's localized name, its small icon and a fixed trailing
 * image. The rows line up with the data only while getAuthsCount equals the length of getAuthIds.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;

public class FeedbacksAdapter extends BaseAdapter
{
  @Override
  public int            getCount( )
    {
      // return auths count
      MOPlatform aPlatform = MOPlatform.instance( );
      return aPlatform.getAuthsCount( );
    }

  @Override
  public Object         getItem( int aPosition )
    {
      // return item at
      MOPlatform aPlatform = MOPlatform.instance( );
      String[]   aIds = aPlatform.getAuthIds( );
      // The position indexes the id array directly; an index past its end throws
      // ArrayIndexOutOfBoundsException.
      return aPlatform.getAuth( aIds[ aPosition ] );
    }

  @Override
  public long           getItemId( int aPosition )
    {
      // The position doubles as the id, so an id names the same auth only while the platform keeps
      // its id order.
      return aPosition;
    }

  @Override
  public View           getView( int aPosition, View aView, ViewGroup aParent )
    {
      // ...try reuse views
      Context aContext = aParent.getContext();

      if( aView == null )
        {
          int           aId = MOUtil.getLayoutIdentifier( aContext, "mosdk_form_talist_item" );
          LayoutInflater aInflater = LayoutInflater.from( aContext );
          // With attachToRoot false, the ListView attaches the row itself, while the parent still
          // supplies the layout params.
          aView = aInflater.inflate( aId, aParent, false );
        }

      // ...setup color of line
      if( ( aPosition % 2 ) == 0 )
        {
          aView.setBackgroundColor( MOUtil.getColor( aContext, "mosdk_platform_color_line_odd" ) );
        }
      else
        {
          aView.setBackgroundColor( MOUtil.getColor( aContext, "mosdk_platform_color_line_even" ) );
        }

      // ...setup name of auth
      MOPlatform aPlatform = MOPlatform.instance( );
      String[]   aIds = aPlatform.getAuthIds( );

      String     aId = aIds[ aPosition ];
      MOAuth     aAuth = aPlatform.getAuth( aId );

      // The auth's name serves as the key into the localized strings.
      String     aTitle = MOUtil.getLocalizedString( aContext, aAuth.authName( ) );
      TextView   aTV = (TextView)aView.findViewById( MOUtil.getIdentifier( aContext, "mosdk_tv_text" ) );
      aTV.setText( aTitle );

      // ...setup icon of auth
      ImageView aIcon = (ImageView)aView.findViewById( MOUtil.getIdentifier( aContext, "mosdk_iv_icon" ) );
      ImageView aGT = (ImageView)aView.findViewById( MOUtil.getIdentifier( aContext, "mosdk_iv_gt" ) );

      aIcon.setImageResource( MOUtil.getDrawableIdentifier( aContext, aAuth.authIcon( MOAuth.SIZE.SMALL ) ) );
      aGT.setImageResource( MOUtil.getDrawableIdentifier( aContext, "mosdk_platform_gt2" ) );

      // ...setup text color of item
      aTV.setTextColor( MOUtil.getColor( aContext, "mosdk_view_list_item_name_cr3" ) );

      // finish
      return aView;
    }
}
