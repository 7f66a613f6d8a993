/*
 * Holds one process-wide Realm handle and wraps the queries run against the stored points, virtual
 * tour points, lines, floors, properties and property images. Callers first get the shared object
 * through one of the with() overloads, which create it lazily, and can later read it back with
 * getInstance(). Every query names fields as strings, so these must match the field names declared
 * in the model classes. Single lookups return null when nothing matches, and list lookups return
 * RealmResults.
 */
package com.app.vitualtour.realm;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.Fragment;

import io.realm.Realm;
import io.realm.RealmResults;

public class RealmController {

    /**
     * Built by the first with() call and never replaced, so getInstance() returns null before that
     * call.
     */
    private static RealmController instance;
    private final Realm realm;

    /**
     * The Application argument is not read; the Realm comes from the default configuration, which
     * must be set before the first instance is built. Realm handles are bound to the thread that
     * opened them, here the thread of the first with() call.
     */
    public RealmController(Application application) {
        realm = Realm.getDefaultInstance();
    }

    /**
     * Only the first call of any with() overload builds the instance; later calls ignore their
     * argument. The fragment must be attached when this is that first call, since getActivity() is
     * dereferenced.
     */
    public static  RealmController with(Fragment fragment) {

        if (instance == null) {
            instance = new RealmController(fragment.getActivity().getApplication());
        }
        return instance;
    }

    public static RealmController with(Activity activity) {

        if (instance == null) {
            instance = new RealmController(activity.getApplication());
        }
        return instance;
    }

    public static RealmController with(Application application) {

        if (instance == null) {
            instance = new RealmController(application);
        }
        return instance;
    }

    public static RealmController getInstance() {

        return instance;
    }

    public Realm getRealm() {

        return realm;
    }

    public void refresh() {

        realm.refresh();
    }

    public  RealmResults<PointsBean> getAllPointofProperty(String id) {

        return  realm.where(PointsBean.class).equalTo("mPropertyId",id).findAll();
    }
    public  RealmResults<PointsBean> getAllPointofFloor(String id) {

        return  realm.where(PointsBean.class).equalTo("mFloorId",id).sort("mOrderNumber").findAll();
    }

    public  RealmResults<VirtualTourBean> getAllPointofFloorGlob(String id) {
        return  realm.where(VirtualTourBean.class).equalTo("mFloorId",id).equalTo("mIsStrair",true).findAll();
    }
    public  RealmResults<VirtualTourBean> getAllPoint(String id) {

        return  realm.where(VirtualTourBean.class) .equalTo("mFloorId",id).sort("Angle").findAll();
    }
    public  PointsBean getPointtoUpdate(String id) {

        return realm.where(PointsBean.class).equalTo("mPointId",id).findFirst();
    }
    /**
     * The id argument is not used: every PointsBean with mIsSelected true is returned, whatever
     * its floor or property.
     */
    public RealmResults<PointsBean> getAllSelected(String id) {
        return realm.where(PointsBean.class).equalTo("mIsSelected",true).findAll();
    }

    /**
     * Points of the floor with an order above ordernumber, leaving out 1000. Example: orders 1, 2,
     * 3 and 1000 with ordernumber 1 give the points ordered 2 and 3.
     */
    public RealmResults<PointsBean> getpointforUpdate(String floorid,int ordernumber) {
        return realm.where(PointsBean.class).equalTo("mFloorId",floorid).notEqualTo("mOrderNumber",1000).
                greaterThan("mOrderNumber",ordernumber).findAll();
    }

    public VirtualTourBean checkVirtualTourexist(String mPointId){
        return realm.where(VirtualTourBean.class).equalTo("mPointId",mPointId).findFirst();
    }

    public  RealmResults<PropertyImages> getAllPropertyImages(String id) {

        return  realm.where(PropertyImages.class).equalTo("mPropertyId",id).findAll();
    }
    /**
     * The sort does not change the count, and the long count is narrowed to int.
     */
    public  int getvirtualPoints(String id) {

        return  (int) realm.where(VirtualTourBean.class) .equalTo("mPropertyId",id).sort("Angle").count();
    }
    public  RealmResults<VirtualTourBean> getvirtualPointsByFloor(String id,String mfloorId) {

        return  realm.where(VirtualTourBean.class) .equalTo("mPropertyId",id).equalTo("mFloorId",mfloorId).sort("Angle").findAll();
    }

    /**
     * max() returns null when no row matches, so a property with no virtual tour points gives 0.
     */
    public  float getMaxDistance(String id) {

        Number max = realm.where(VirtualTourBean.class) .equalTo("mPropertyId",id).max("Distance");
        return  max == null ? 0 : max.floatValue();
    }


    //virtual_tour
    public  VirtualTourBean  getPendingforUpload(String id) {
        // First offline point of the property, or null. The field is "Status" here to match
        // VirtualTourBean, unlike "status" in PropertyImages.
        return  realm.where(VirtualTourBean.class) .equalTo("mPropertyId",id).equalTo("Status","offline").findFirst();

    }

    //PropertyImages
    public  PropertyImages  getPendingforUploadImage(String m_prop_id) {
        return  realm.where(PropertyImages.class) .equalTo("mPropertyId",m_prop_id).equalTo("status","offline").findFirst();

    }

    public  VirtualTourBean  getPendingforUploadSingleImage(String m_prop_id) {
        return  realm.where(VirtualTourBean.class) .equalTo("mPropertyId",m_prop_id).equalTo("Status","offline").findFirst();

    }

    public  VirtualTourBean  getOfflineImages(String m_prop_id) {
        return  realm.where(VirtualTourBean.class) .equalTo("mPropertyId",m_prop_id).equalTo("Status","offline").findFirst();

    }

    public  VirtualTourBean  getImageNotMultires(String m_prop_id) {
        return  realm.where(VirtualTourBean.class) .equalTo("mPropertyId",m_prop_id).equalTo("isMultires",false).findFirst();
    }

    /**
     * count() yields a long, boxed as Number.
     */
    public Number getPendingCount(String mprop_id) {

        return realm.where(PropertyImages.class) .equalTo("mPropertyId",mprop_id).equalTo("status","offline").count();
    }

    public Number getPendingCountVirtual(String mprop_id) {

        return realm.where(VirtualTourBean.class) .equalTo("mPropertyId",mprop_id).equalTo("Status","offline").count();
    }

    public Number getPendingMultiresImages(String mprop_id) {

        return realm.where(VirtualTourBean.class) .equalTo("mPropertyId",mprop_id).equalTo("isMultires",false).count();
    }


    public  RealmResults<LineBeans> getAllLinesOfFloor(String id) {

        return realm.where(LineBeans.class).equalTo("mFloorId",id).findAll();
    }
    public  RealmResults<PropertyBean> getAllProperties() {

        return  realm.where(PropertyBean.class).findAll();
    }

    public  FloorBean getFloorById(String id) {

        return  realm.where(FloorBean.class).equalTo("mId",id).findFirst();
    }

    /**
     * Only floors with at least one entry in mListPoint, ascending by order; getFloorByPropSitemap
     * drops that filter.
     */
    public  RealmResults<FloorBean> getFloorByProp(String id) {
        return  realm.where(FloorBean.class).equalTo("mPropertyId",id).isNotEmpty("mListPoint").sort("order").findAll();
    }

    public  RealmResults<FloorBean> getFloorByPropSitemap(String id) {
        return  realm.where(FloorBean.class).equalTo("mPropertyId",id).sort("order").findAll();
    }
    /**
     * Highest floor order of the property other than 1000. Example: orders 1, 2 and 1000 give 2; a
     * property with only an order-1000 floor, or none, gives 1000.
     */
    public  int getMaxFloorOrder(String mPropertyId) {
        Number maxOrder= realm.where(FloorBean.class).equalTo("mPropertyId",mPropertyId).notEqualTo("order",1000).max("order");
        if(maxOrder==null)
        {
            return 1000;
        }
        else {
            return  maxOrder.intValue();
        }
    }


    public  RealmResults<FloorBean> getFloorByPropForFloor(String propid,String floorid) {

        return  realm.where(FloorBean.class).equalTo("mPropertyId",propid).notEqualTo("mId",floorid).findAll();
    }
    public  PropertyBean getProperty(String id) {

        return  realm.where(PropertyBean.class).equalTo("mPropertyId",id).findFirst();
    }

    /**
     * Excludes rows whose mStrairPointId is the four-letter text "null"; returns the first match.
     */
    public  PointsBean getFloorStairPoint(String id) {
        return  realm.where(PointsBean.class).equalTo("mFloorId",id).equalTo("mIsStrair",true).notEqualTo("mStrairPointId","null").findFirst();
    }

    public  RealmResults<PointsBean> getAllStairPoint(String propid,String floorid) {

        return  realm.where(PointsBean.class).equalTo("mPropertyId",propid).equalTo("mImageColor","#ff09ee").
                notEqualTo("mFloorId",floorid).findAll();
    }

    /**
     * Highest point order on the floor other than 1000, or 0 when none. Example: orders 1, 4 and
     * 1000 give 4.
     */
    public int getMaxNumber(String floorid) {
        Number maxOrder= realm.where(PointsBean.class).equalTo("mFloorId",floorid).notEqualTo("mOrderNumber",1000).max("mOrderNumber");
        if(maxOrder==null)
        {
            return 0;
        }
        else {
            return  maxOrder.intValue();
        }
    }

    /**
     * Matches the line in either direction, so argument order does not matter; null when no line
     * joins the points.
     */
    public LineBeans getLineBetweenPoints(String mSourceFirst, String mSourceSecond) {
        return   realm.where(LineBeans.class).beginGroup()
                .equalTo("mFirstPointId",mSourceFirst).and().equalTo("mSecondPointId",mSourceSecond).endGroup().or().beginGroup()
                .equalTo("mFirstPointId",mSourceSecond).and().equalTo("mSecondPointId",mSourceFirst)
                .endGroup().findFirst();
    }

    /**
     * The grouped OR keeps the property filter applied to both endpoint tests, giving every line
     * of the property that starts or ends at pointId.
     */
    public  RealmResults<LineBeans> getLinkbetweenPoint(String pointId,String mPropertyId) {

        return  realm.where(LineBeans.class).equalTo("mPropertyId",mPropertyId).beginGroup()
                .equalTo("mFirstPointId", pointId).or().equalTo("mSecondPointId", pointId).endGroup().findAll();
    }

    public  RealmResults<LineBeans> getLinesOfPoint(String mpoint,String mpropid) {
        return  realm.where(LineBeans.class).equalTo("mPropertyId",mpropid).beginGroup()
                .equalTo("mFirstPointId", mpoint).or().equalTo("mSecondPointId", mpoint).endGroup().findAll();

    }
}
