/*
 * Looks up the contact behind an IVR number in the background, then writes it into a shared cache
 * and a TextView. queryContact builds a fresh IvrNumber from a contacts lookup. applyContactResult
 * copies it back into the original object only while that object still names this task as its
 * contactTask. Every finishing path, whether successful, stale or cancelled, drops all held
 * references.
 */
package com.teltario.asusincallui.ivr;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.TextView;

import com.android.dialer.calllog.ContactInfoHelper;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.util.CallerInfoUtil;

import java.lang.ref.WeakReference;

public class IvrContactAsyncTask extends AsyncTask<Void, Void, IvrNumber>
{
  private Context appContext;
  private WeakReference<LruCache<String, IvrNumber>> cacheRef;
  private ContentResolver contentResolver;
  private IvrNumber ivrNumber;
  private WeakReference<TextView> viewRef;

  public IvrContactAsyncTask(Context context, IvrNumber ivrNumber, LruCache<String, IvrNumber> cache, TextView textView)
  {
    // Keeping the application context avoids holding an Activity, and the weak references let the
    // cache and the view be collected while the query runs.
    this.appContext = context.getApplicationContext();
    this.contentResolver = this.appContext.getContentResolver();
    this.ivrNumber = ivrNumber;
    this.cacheRef = new WeakReference(cache);
    this.viewRef = new WeakReference(textView);
  }

  private void clearReferences()
  {
    this.appContext = null;
    this.contentResolver = null;
    this.ivrNumber = null;
    if (this.cacheRef != null)
    {
      this.cacheRef.clear();
      this.cacheRef = null;
    }
    if (this.viewRef != null)
    {
      this.viewRef.clear();
      this.viewRef = null;
    }
  }

  // Applies the result only if this task is still the one registered on the number.
  protected void applyContactResult(IvrNumber result)
  {
    super.onPostExecute(result);
    // A newer task may have replaced this one on the IvrNumber, and in that case the result is
    // dropped.
    if ((this == this.ivrNumber.contactTask) && (!isCancelled()))
    {
      Log.debug(this, "onPostExecute: update contact information for " + Log.toSafeString(this.ivrNumber.number));
      this.ivrNumber.copyContactInfo(result);
      this.ivrNumber.contactTask = null;
      // Only numbers whose contactQueried flag is set after the copy go into the cache, keyed by
      // getKey.
      if ((this.ivrNumber.contactQueried) && (this.cacheRef != null))
      {
        LruCache cache = (LruCache)this.cacheRef.get();
        if (cache != null)
          cache.put(this.ivrNumber.getKey(), this.ivrNumber);
      }
      if (this.viewRef != null)
      {
        TextView textView = (TextView)this.viewRef.get();
        // The tag check skips a view that has since been bound to another task.
        if ((textView != null) && (this == textView.getTag()))
        {
          Log.debug(this, "onPostExecute: update TextView");
          textView.setTag(null);
          textView.setText(this.ivrNumber.toString());
        }
      }
      clearReferences();
      return;
    }
    clearReferences();
  }

  protected void handleCancelled(IvrNumber result)
  {
    clearReferences();
  }

  protected IvrNumber queryContact(Void[] params)
  {
    // Works on a new object rather than the shared one, so the UI thread sees changes only through
    // copyContactInfo.
    IvrNumber result = new IvrNumber(this.ivrNumber.number, this.ivrNumber.normalizedNumber);
    result.label = this.ivrNumber.label;
    // Without READ_CONTACTS, the result is returned before contactQueried or any contact field is
    // set.
    if (this.appContext.checkSelfPermission("android.permission.READ_CONTACTS") != 0)
      return result;
    Uri uri = ContactInfoHelper.getContactInfoLookupUri(result.number);
    Cursor cursor = this.contentResolver.query(uri, null, null, null, null);
    // Marked as queried even when the cursor is null, meaning the lookup ran.
    result.contactQueried = true;
    if (cursor != null)
    {
      // getMatchedPosition picks the row that fits the normalized number. moveToPosition fails for
      // a negative or out-of-range position, which leaves the contact fields unset.
      if (cursor.moveToPosition(CallerInfoUtil.getMatchedPosition(uri, cursor, null, result.normalizedNumber)))
      {
        result.contactFound = true;
        int idIndex = CallerInfoUtil.getColumnIndexForPersonId(uri, cursor);
        if (idIndex != -1)
          result.contactId = cursor.getLong(idIndex);
        int lookupIndex = cursor.getColumnIndex("lookup");
        if (lookupIndex != -1)
          result.lookupKey = cursor.getString(lookupIndex);
        int nameIndex = cursor.getColumnIndex("display_name");
        if (nameIndex != -1)
          result.displayName = cursor.getString(nameIndex);
      }
      cursor.close();
    }
    return result;
  }

  @Override
  protected IvrNumber doInBackground(Void... params)
  {
    return queryContact(params);
  }

  @Override
  protected void onCancelled(IvrNumber result)
  {
    handleCancelled(result);
  }

  @Override
  protected void onPostExecute(IvrNumber result)
  {
    applyContactResult(result);
  }
}
