/*
 * Builds the statistics report from kem_statdata_sum rows that have type 2, narrowed by an
 * optional event-type filter and a preset time range. The custom parameter "type" picks the
 * layout: rows grouped by day, by data source, by event, or by subscription, or (for any other
 * value) one ungrouped row per record. groupbyBuilder sums the nine counters for each grouped
 * layout. Names and numbers are joined in from isc_data_source, kem_event and kem_subscribe. Ratio
 * columns are built by buildSqlField as rounded percentages that read 0 when the denominator is
 * zero.
 */
package kd.isc.kem.form.plugin.report;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.HashTable;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.isc.util.dt.D;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.util.StringUtil;

public class KemStatdataReportDataPlugin extends AbstractReportListDataPlugin {


    /**
     * Values of the custom parameter "type". 0 to 3 select the grouped layouts; any other value
     * falls to the final, detail branch.
     */
    private static final Integer DATE = 0;
    private static final Integer DATASOURCE = 1;
    private static final Integer EVENT = 2;
    private static final Integer SUB =3 ;
    private static final Integer DETAIL = 4 ;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        // The event-type filter is read from the queryParam argument, while the time filter and
        // custom parameters come from this.getQueryParam().
        ReportQueryParam param = this.getQueryParam();
        List<QFilter> filters = new ArrayList<>();
        // Every branch keeps this base condition, so only type 2 records are counted.
        filters.add(QFilter.of("type=?", new Object[]{2}));
        if (queryParam.getFilter().getQFilters() != null) {
            for (QFilter qFilter : queryParam.getFilter().getQFilters()
            ) {
                if(qFilter.getProperty().equals("evttype")){
                    // The filter value is converted with D.i before use, so only the "evttype"
                    // property is copied from the incoming filters.
                    filters.add(QFilter.of("evttype=?", new Object[]{D.i(qFilter.getValue())}));
                }
            }
        }
        // Only "time" filters survive qfilterReBuild; other properties in this list add no
        // condition.
        if (param.getFilter().getQFilters().size() > 0) {
            filters.addAll(qfilterReBuild(param.getFilter().getQFilters()));
        }

        String sortInfo = this.getQueryParam().getSortInfo();

        GroupbyDataSet groupby = null;
        // A missing "type" falls back to DATE. Any value present is cast to int, so it must be an
        // Integer.
        int listBoxType = param.getCustomParam().get("type") == null ? DATE : (int) param.getCustomParam().get("type");
        // This is the denominator for succ3, succ4 and fail1. Example: 6 succeeded, 2 partly
        // succeeded, 1 ignored and 1 failed give 10, so succ3 reads "60%".
        String subinstcnt = "subinstsuccnt + subinstpartsuccnt + subinstignorecnt + subinstfailcnt";

        if (listBoxType == DATE) {
            QFilter[] qfs = filters.toArray(new QFilter[filters.size()]);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "kem_statdata_sum", "id,evttype,time,subinstcnt,evtoutcnt,evtincnt,evttriggercnt,evttriggersuccnt,evttriggerfailcnt,subinstfailcnt,subinstsuccnt,subinstpartsuccnt,subinstignorecnt", qfs, "time desc");
            // Grouping by the stored time gives one output row per distinct time value, with the
            // counters summed by groupbyBuilder.
            groupby = dataSet.groupBy(new String[]{"time"});
            groupbyBuilder(groupby);

            // Unlike the other columns, succ22 is a plain fraction rounded to two decimals (1
            // failure out of 8 gives 0.13), not a percent string. Without a user sort, rows come
            // newest first.
            return groupby.finish().select(new String[]{"time as date", "evttriggersuccnt", "evttriggerfailcnt", "evtincnt", "evtoutcnt", "subinstcnt", "subinstsuccnt", "subinstpartsuccnt", "subinstignorecnt", "subinstfailcnt"
                    , buildSqlField("evttriggersuccnt", "evttriggersuccnt + evttriggerfailcnt", "succ1")
                    , buildSqlField("subinstcnt", "evtincnt", "succ2")
                    , buildSqlField("subinstsuccnt", subinstcnt, "succ3")
                    , buildSqlField("subinstpartsuccnt", subinstcnt, "succ4")
                    , "(case when subinstcnt = 0 then 0 else (round(subinstfailcnt*1.0 / subinstcnt,2)) end)  as succ22"
                    , buildSqlField("subinstfailcnt", subinstcnt, "fail1")})
                    .orderBy(StringUtil.isNotEmpty(sortInfo) ? new String[]{sortInfo} : new String[]{"date desc"});
        } else if (listBoxType == DATASOURCE) {

            // Records with no data source id (0) are excluded so every group maps to a source.
            filters.add(QFilter.of("dsid>?", new Object[]{0}));
            QFilter[] qfs = filters.toArray(new QFilter[filters.size()]);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "kem_statdata_sum", "id,time,dsid,evtid,subinstcnt,evtoutcnt,evtincnt,evttriggercnt,evttriggersuccnt,evttriggerfailcnt,subinstfailcnt,subinstsuccnt,subinstpartsuccnt,subinstignorecnt"
                    , qfs, "time desc");
            groupby = dataSet.groupBy(new String[]{"dsid"});
            groupbyBuilder(groupby);
            DataSet dataSetSourceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "isc_data_source", "id,name,number", null, "id");
            // A left join keeps groups whose data source has no match; their name and number come
            // out empty.
            return groupby.finish().leftJoin(dataSetSourceDataSet).on("dsid", "id")
                    .select(new String[]{"evttriggersuccnt", "evttriggerfailcnt", "evtincnt", "evtoutcnt", "subinstcnt", "subinstsuccnt", "subinstpartsuccnt", "subinstignorecnt", "subinstfailcnt", "dsid"
                            , buildSqlField("evttriggersuccnt", "evttriggersuccnt + evttriggerfailcnt", "succ1")
                            , buildSqlField("subinstcnt", "evtincnt", "succ2")
                            , buildSqlField("subinstsuccnt", subinstcnt, "succ3")
                            , buildSqlField("subinstpartsuccnt", subinstcnt, "succ4")
                            , buildSqlField("subinstfailcnt", subinstcnt, "fail1")}, new String[]{"number datasourcenumber", "name datasourcename"})
                    .finish().orderBy(StringUtil.isNotEmpty(sortInfo) ? new String[]{sortInfo} : new String[]{});
        } else if (listBoxType == EVENT) {
            // Excludes records without an event, so each group is one event.
            filters.add(QFilter.of("evtid>?", new Object[]{0}));
            QFilter[] qfs = filters.toArray(new QFilter[filters.size()]);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "kem_statdata_sum", "id,time,evtid,subinstcnt,evtoutcnt,evtincnt,evttriggercnt,evttriggersuccnt,evttriggerfailcnt,subinstfailcnt,subinstsuccnt,subinstpartsuccnt,subinstignorecnt"

                    , qfs, "time desc");
            groupby = dataSet.groupBy(new String[]{"evtid"});
            groupbyBuilder(groupby);
            DataSet eventDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "kem_event", "id,name,number", null, "id");
            return groupby.finish().leftJoin(eventDataSet).on("evtid", "id")
                    .select(new String[]{"evttriggersuccnt", "evttriggerfailcnt", "evtincnt", "evtoutcnt", "subinstcnt", "subinstsuccnt", "subinstpartsuccnt", "subinstignorecnt", "subinstfailcnt", "evtid"
                            , buildSqlField("evttriggersuccnt", "evttriggersuccnt + evttriggerfailcnt", "succ1")
                            , buildSqlField("subinstcnt", "evtincnt", "succ2")
                            , buildSqlField("subinstsuccnt", subinstcnt, "succ3")
                            , buildSqlField("subinstpartsuccnt", subinstcnt, "succ4")
                            , buildSqlField("subinstfailcnt", subinstcnt, "fail1")}, new String[]{"number eventnumber", "name eventname"}).finish().orderBy(StringUtil.isNotEmpty(sortInfo) ? new String[]{sortInfo} : new String[]{});
        } else if(listBoxType == SUB){
                // Excludes records without a subscription, so each group is one subscription.
                filters.add(QFilter.of("subid>?", new Object[]{0}));
            QFilter[] qfs = filters.toArray(new QFilter[filters.size()]);
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "kem_statdata_sum", "id,time,subid,subinstcnt,evtoutcnt,evtincnt,evttriggercnt,evttriggersuccnt,evttriggerfailcnt,subinstfailcnt,subinstsuccnt,subinstpartsuccnt,subinstignorecnt", qfs, "time desc");
                groupby = dataSet.groupBy(new String[]{"subid"});
                groupbyBuilder(groupby);
                DataSet sub = QueryServiceHelper.queryDataSet(this.getClass().getName(), "kem_subscribe", "id,name,number", null, "id");
                return groupby.finish().leftJoin(sub).on("subid", "id")
                        .select(new String[]{"evttriggersuccnt", "evttriggerfailcnt", "evtincnt", "evtoutcnt", "subinstcnt", "subinstsuccnt", "subinstpartsuccnt", "subinstignorecnt", "subinstfailcnt", "subid"
                                , buildSqlField("evttriggersuccnt", "evttriggersuccnt + evttriggerfailcnt", "succ1")
                                , buildSqlField("subinstcnt", "evtincnt", "succ2")
                                , buildSqlField("subinstsuccnt", subinstcnt, "succ3")
                                , buildSqlField("subinstpartsuccnt", subinstcnt, "succ4")
                                , buildSqlField("subinstfailcnt", subinstcnt, "fail1")}, new String[]{"number subnumber", "name subname"}).finish().orderBy(StringUtil.isNotEmpty(sortInfo) ? new String[]{sortInfo} : new String[]{});
        } else {
            // The detail layout needs all three ids to be positive, since each row is enriched
            // with event, subscription and data-source names.
            filters.add(QFilter.of("dsid>?", new Object[]{0}));
            filters.add(QFilter.of("subid>?", new Object[]{0}));
            filters.add(QFilter.of("evtid>?", new Object[]{0}));
            QFilter[] qfs = filters.toArray(new QFilter[filters.size()]);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "kem_statdata_sum", "id,time,evtid,dsid,subid,subinstcnt,evtoutcnt,evtincnt,evttriggercnt,evttriggersuccnt,evttriggerfailcnt,subinstfailcnt,subinstsuccnt,subinstpartsuccnt,subinstignorecnt", qfs, "time desc");
            DataSet eventDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "kem_event", "id,name,number", null, "id");
            DataSet subDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "kem_subscribe", "id,name,number", null, "id");
            DataSet dataSetSourceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "isc_data_source", "id,name,number", null, "id");
            //add HashTable
            HashTable eventLT = eventDataSet.select(new String[]{"id eventId", "name evtname", "number evtnumber"}).toHashTable("eventId");
            // Each lookup is keyed by id and renamed, so the joins below can copy name and number
            // by key.
            HashTable subLT = subDataSet.select(new String[]{"id subId", "name subname", "number subnumber"}).toHashTable("subId");
            HashTable dataSetSourceLT = dataSetSourceDataSet.select(new String[]{"id datasourceId", "name datasourcename", "number datasourcenumber"}).toHashTable("datasourceId");

            // No grouping here: each kem_statdata_sum record becomes one report row with its own
            // time and ids, plus the looked-up names.
            return dataSet.hashJoin(eventLT, "evtid", new String[]{"evtname eventname", "evtnumber eventnumber"}, true)
                    .addHashTable(subLT, "subid", new String[]{"subname", "subnumber"}, true)
                    .addHashTable(dataSetSourceLT, "dsid", new String[]{"datasourcename", "datasourcenumber"}, true)
                    .selectLeftFields(new String[]{"time date", "evttriggersuccnt", "evttriggerfailcnt", "evtincnt", "evtoutcnt", "subinstcnt", "subinstsuccnt", "subinstpartsuccnt", "subinstignorecnt", "subinstfailcnt", "evtid", "dsid", "subid"
                            , buildSqlField("evttriggersuccnt", "evttriggersuccnt + evttriggerfailcnt", "succ1")
                            , buildSqlField("subinstcnt", "evtincnt", "succ2")
                            , buildSqlField("subinstsuccnt", subinstcnt, "succ3")
                            , buildSqlField("subinstpartsuccnt", subinstcnt, "succ4")
                            , buildSqlField("subinstfailcnt", subinstcnt, "fail1")}).finish()
                    .orderBy(StringUtil.isNotEmpty(sortInfo) ? new String[]{sortInfo} : new String[]{});
        }
    }

    /**
     * Turns the preset code of each "time" filter into a lower bound at local midnight, compared
     * as epoch milliseconds. Codes 1 to 5 mean today, and 7, 30, 90 or 365 days back. For example,
     * code "2" on any day gives midnight seven days earlier. Other codes add a repeat of type=2,
     * which leaves time unrestricted. Non-time filters are dropped.
     */
    private List<QFilter> qfilterReBuild(List<QFilter> qFilters) throws ParseException {
        List<QFilter> newQfilters = new ArrayList<>();
        Date timeToday0 = DateUtil.getDateWithoutHour(new Date());
        Date timeBefore7Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -7));
        Date timeBefore30Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -30));
        Date timeBefore90Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -90));
        Date timeBefore365Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -365));
        for (QFilter qFilter : qFilters) {
            if (qFilter.getProperty().equals("time")) {
                switch (qFilter.getValue().toString()) {
                    case "1":
                        newQfilters.add(QFilter.of("time>=?", new Object[]{timeToday0.getTime()}));
                        break;
                    case "2":
                        newQfilters.add(QFilter.of("time>=?", new Object[]{timeBefore7Day.getTime()}));
                        break;
                    case "3":
                        newQfilters.add(QFilter.of("time>=?", new Object[]{timeBefore30Day.getTime()}));
                        break;
                    case "4":
                        newQfilters.add(QFilter.of("time>=?", new Object[]{timeBefore90Day.getTime()}));
                        break;
                    case "5":
                        newQfilters.add(QFilter.of("time>=?", new Object[]{timeBefore365Day.getTime()}));
                        break;
                    default:
                        newQfilters.add(QFilter.of("type=?", new Object[]{2}));
                        break;
                }
            }

        }
        return newQfilters;
    }

    /**
     * Produces "(case when E = 0 then 0 else (round(C*100.0 / (E),0)) end) +'%' as A". Example: 3
     * successful and 1 failed trigger give round(300.0/4) = 75, shown as 75%. A zero denominator
     * yields 0 rather than a division by zero. The expression is wrapped in parentheses so that
     * the denominator keeps its precedence when it is a sum.
     */
    private String buildSqlField(String column, String expr, String alias) {
        StringBuilder field = new StringBuilder();
        field.append("(");
        field.append("case");
        field.append(" ");
        field.append("when");
        field.append(" ");
        field.append(expr);
        field.append(" ");
        field.append("= 0 then 0 else");
        field.append(" ");
        field.append("(round(");
        field.append(column);
        field.append("*100.0");
        field.append(" ");
        field.append("/");
        field.append(" ");
        field.append("(");
        field.append(expr);
        field.append(")");
        field.append(",");
        field.append("0");
        field.append(")");
        field.append(")");
        field.append(" ");
        field.append("end");
        field.append(")");
        field.append(" ");
        field.append("+'%'");
        field.append(" ");
        field.append("as");
        field.append(" ");
        field.append(alias);
        return field.toString();
    }

    /**
     * Adds a sum for each of the nine counters to the given grouping, changing it in place, and
     * must run before finish(). The sums keep their column names, which is why the later select
     * and buildSqlField expressions can refer to them directly.
     */
    private GroupbyDataSet groupbyBuilder(GroupbyDataSet groupby) {
        groupby.sum("evttriggersuccnt");
        groupby.sum("evttriggerfailcnt");
        groupby.sum("evtincnt");
        groupby.sum("evtoutcnt");
        groupby.sum("subinstcnt");
        groupby.sum("subinstsuccnt");
        groupby.sum("subinstpartsuccnt");
        groupby.sum("subinstignorecnt");
        groupby.sum("subinstfailcnt");
        return groupby;
    }
}
