/*
 * Stores money records in SQLite and loads them into a display list where records are interleaved
 * with date separator items. A record row in pays holds an amount, a category, a date, a flag, a
 * comment, a source and a psort position within its date, and cats, langs, cat_langs and conf hold
 * categories, languages, localized seed categories and key-value settings. fill_data builds a
 * window around an anchor record, fill_data_top and fill_data_bottom extend that window backward
 * and forward, and each inserts mmdtItem separators wherever the date changes. Records are ordered
 * by dt, then psort, then id.
 */
package com.valrovel.mymoney;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each public method opens its own database through getReadableDatabase or getWritableDatabase and
 * closes it before returning. Exceptions are swallowed, so a failure shows up only as the method's
 * default result or as an unchanged list.
 */
class mmDB extends SQLiteOpenHelper {

    /**
     * onUpgrade only knows the paths from 3 and from 4 to this version.
     */
    private static final int DB_VERSION = 5;

    public mmDB(Context context) {
        // The database file is named "mmDB" and uses the default cursor factory.
        super(context, "mmDB", null, DB_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. It creates the whole schema and seeds
     * langs and cat_langs. cats stays empty until init_lang copies one language's categories into
     * it.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // база записей
        sqLiteDatabase.execSQL("CREATE TABLE pays (" +
                "id integer primary key autoincrement," +
                " f_in integer not null," +
                "sum DECIMAL(16,2) not null," +
                "cat_id integer not null," +
                "dt DATE not null," +
                " comment VARCHAR(200),"+
                "src VARCHAR(200),"+
                "psort int not null default 1 " +
                ");"
        );
        // Serves the date-range and date-equality lookups in the fill methods and in
        // get_max_psort_at_dt.
        sqLiteDatabase.execSQL("CREATE INDEX i_pays_dt ON pays(dt);");
        // Matches the f_in and cat_id filter that fill_srcs uses.
        sqLiteDatabase.execSQL("CREATE INDEX i_pays_fc ON pays(f_in,cat_id);");

        // список категорий
        sqLiteDatabase.execSQL("CREATE TABLE cats (" +
                "id integer primary key autoincrement," +
                " name varchar(50) not null," +
                " f_in integer not null," +
                " f_sort float not null default 0," +
                "lang_id integer"+
                ");"
        );

        // список языков
        sqLiteDatabase.execSQL("CREATE TABLE langs (" +
                "id integer primary key autoincrement," +
                " name varchar(30) not null," +
                " code varchar(10) not null" +
                ");"
        );
        // The langs ids come from insertion order on a fresh table, and the lang_id values seeded
        // into cat_langs below depend on that order.
        sqLiteDatabase.execSQL("INSERT INTO langs (name,code) VALUES ('English','en');");
        sqLiteDatabase.execSQL("INSERT INTO langs (name,code) VALUES ('Русский','ru');");

        // базовые пары ключ-значения
        sqLiteDatabase.execSQL("CREATE TABLE conf (" +
                "k varchar(30) primary key," +
                " v varchar(250) );"
        );

        // категории для языков
        sqLiteDatabase.execSQL("CREATE TABLE cat_langs (" +
                "id integer primary key autoincrement," +
                " name varchar(50) not null," +
                " f_in integer not null," +
                "f_sort float not null default 0," +
                " lang_id integer not null"+
                ");"
        );

        // начальный список категорий: lang_id 1 = en, 2 = ru
        // вернул долг
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Paid back',0,0,1);");
        // The same English name "Paid back" is seeded under both f_in 0 and f_in 1, so a name
        // alone does not identify a category. This is why get_cat_id_by_name also filters on f_in.
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Возврат долга',0,0,2);");
        // дал в долг
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Lent',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Отдано в долг',0,0,2);");

        // получил долг
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Paid back',1,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Вернули долг',1,0,2);");
        // взял в долг
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Borrowed',1,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Взято в долг',1,0,2);");

        // еда вне дома
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Eating out',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Еда вне дома',0,0,2);");
        // здоровье
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Health',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Здоровье',0,0,2);");
        // крупные покупки
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Large buys',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Крупные покупки',0,0,2);");
        // одежда
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Clothes',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Одежда',0,0,2);");
        // подарки
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Gifts',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Подарки',0,0,2);");
        // продукты питания
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Food',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Продукты питания',0,0,2);");
        // развлечения
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Entertainment',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Развлечения',0,0,2);");
        // транспорт
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Transport',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Транспорт',0,0,2);");
        // услуги
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Services',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Услуги',0,0,2);");
        // хозтовары
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Household goods',0,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Хозтовары',0,0,2);");

        // зарплата
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Salary',1,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Зарплата',1,0,2);");
        // подарок
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Gift',1,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Подарок',1,0,2);");
        // продажа бу
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Garage sale',1,0,1);");
        sqLiteDatabase.execSQL("INSERT INTO cat_langs (name,f_in,f_sort,lang_id) VALUES ('Продажа б/у',1,0,2);");

        // Fresh installs get the same src index that upgraded databases receive, so both end up
        // with one schema.
        migrate_3_5(sqLiteDatabase);
    }

    /**
     * IF EXISTS keeps this from failing on databases that never had a sources table.
     */
    private void migrate_4_5(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sources");
    }

    /**
     * Adds the index that fill_srcs' grouping by src uses. CREATE INDEX without IF NOT EXISTS
     * throws when the index is already present, so this must run at most once per database.
     */
    private void migrate_3_5(SQLiteDatabase sqLiteDatabase) {
        // создадим индекс на источники
        sqLiteDatabase.execSQL("CREATE INDEX i_pays_src ON pays(src);");
    }

    /**
     * Only the exact pairs 4→5 and 3→5 change anything; any other pair of versions leaves the
     * schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // A version-4 database needs both steps: it drops the sources table first and then adds
        // the src index.
        if (oldVersion == 4 && newVersion == 5) {
            migrate_4_5(sqLiteDatabase);
            migrate_3_5(sqLiteDatabase);
        }

        if (oldVersion == 3 && newVersion == 5) {
            migrate_3_5(sqLiteDatabase);
        }
    }

    /**
     * Deleting an id that does not exist changes nothing, and errors are ignored.
     */
    public void del_rec(String item_id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("pays"," id=?",new String[]{item_id});
            db.close();
        } catch (Exception ex) {}
    }

    /**
     * The INNER JOIN with cats means that a record whose category row is gone comes back as null,
     * just like a missing id. In the result, f_in becomes true only for the value 1, and the sum
     * is converted through MainActivity.f2d.
     */
    public mmItem get_item_by_id(String id) {
            mmItem item = null;
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor cr = db.rawQuery("SELECT p.id,p.sum,p.cat_id,c.name as name,p.comment,p.src,p.dt,p.f_in,p.psort FROM pays p INNER JOIN cats c ON c.id=p.cat_id WHERE p.id=?",new String[]{id});
                if (cr != null) {
                    if (cr.moveToFirst()) {
                        item = new mmItem(cr.getString(cr.getColumnIndex("id")),MainActivity.f2d(cr.getDouble(cr.getColumnIndex("sum"))),cr.getString(cr.getColumnIndex("cat_id")),cr.getString(cr.getColumnIndex("name")),cr.getString(cr.getColumnIndex("comment")),cr.getString(cr.getColumnIndex("src")),cr.getString(cr.getColumnIndex("dt")),cr.getInt(cr.getColumnIndex("f_in")) == 1 ? true : false, cr.getInt(cr.getColumnIndex("psort")));
                    }
                    cr.close();
                }
                db.close();
            } catch (Exception ex) {
            }
            return item;
    }

    /*
    Заполняет список записями вокруг записи с id last_id: до 200 записей начиная с её даты
    и до 100 записей раньше неё, с разделителями по датам.
    Если last_id == null или запись не найдена, список не меняется.
     */
    public void fill_data(ArrayList<baseItem> data, String last_id) {
        if (last_id == null) {
            return;
        }
        // The anchor supplies only its date. Both queries below split the table at that date, not
        // at the anchor's position within the date.
        mmItem anchor = get_item_by_id(last_id);
        if (anchor == null) {
            return;
        }
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Uses dt >= anchor date, so records on the anchor's date with a lower psort than the
            // anchor are included and come first. Rows arrive in ascending order and are appended
            // after whatever data already holds.
            Cursor cr = db.rawQuery("SELECT p.id,p.sum,p.cat_id,c.name as name,p.comment,p.src,p.dt,p.f_in,p.psort FROM pays p INNER JOIN cats c ON c.id=p.cat_id WHERE p.dt >= ? ORDER by p.dt ASC, p.psort ASC, p.id ASC LIMIT ?", new String[]{anchor.getDttm(),"200"});
            if (cr != null) {
                if (cr.moveToFirst()) {
                    do {
                        mmItem item = new mmItem(cr.getString(cr.getColumnIndex("id")),MainActivity.f2d(cr.getDouble(cr.getColumnIndex("sum"))),cr.getString(cr.getColumnIndex("cat_id")),cr.getString(cr.getColumnIndex("name")),cr.getString(cr.getColumnIndex("comment")),cr.getString(cr.getColumnIndex("src")),cr.getString(cr.getColumnIndex("dt")),cr.getInt(cr.getColumnIndex("f_in")) == 1 ? true : false, cr.getInt(cr.getColumnIndex("psort")));
                        data.add(item);
                    } while (cr.moveToNext());
                }
                cr.close();
            }
            // Rows come back newest-first and each is inserted at index 0, so the list ends up
            // ascending. For example, rows D3, D2, D1 produce [D3], then [D2, D3], then [D1, D2,
            // D3], all ahead of the forward block.
            cr = db.rawQuery("SELECT p.id,p.sum,p.cat_id,c.name as name,p.comment,p.src,p.dt,p.f_in,p.psort FROM pays p INNER JOIN cats c ON c.id=p.cat_id WHERE p.dt < ? ORDER by p.dt DESC,p.psort DESC, p.id DESC LIMIT ?", new String[]{anchor.getDttm(),"100"});
            if (cr != null) {
                if (cr.moveToFirst()) {
                    do {
                        mmItem item = new mmItem(cr.getString(cr.getColumnIndex("id")),MainActivity.f2d(cr.getDouble(cr.getColumnIndex("sum"))),cr.getString(cr.getColumnIndex("cat_id")),cr.getString(cr.getColumnIndex("name")),cr.getString(cr.getColumnIndex("comment")),cr.getString(cr.getColumnIndex("src")),cr.getString(cr.getColumnIndex("dt")),cr.getInt(cr.getColumnIndex("f_in")) == 1 ? true : false, cr.getInt(cr.getColumnIndex("psort")));
                        data.add(0,item);
                    } while (cr.moveToNext());
                }
                cr.close();
            }

            // вставка датТайм-разделителей
            mmdtItem p1 = null;
            // Walks the list and puts a separator before each record whose date differs from the
            // previous separator. The sz++ and i++ step over the inserted separator so the same
            // record is not visited again. For example, [a(d1), b(d1), c(d2)] becomes [S(d1), a,
            // b, S(d2), c].
            int sz = data.size();
            for (int i = 0; i < sz; i++) {
                baseItem b = data.get(i);
                if (b instanceof mmItem) {
                    // Dates are compared as exact dt strings, so grouping follows the stored text.
                    if (p1 == null || !p1.getDttm().equals(((mmItem)b).getDttm())) {
                        mmdtItem dm = new mmdtItem(((mmItem)b).getDttm());
                        data.add(i,dm);
                        p1 = dm;
                        sz++;
                        i++;
                    }
                }
            }

            db.close();
        } catch (Exception ex) {}
    }

    // догрузить до 100 записей раньше первой записи списка
    public void fill_data_top(ArrayList<baseItem> data) {
        // первый mmItem в списке
        mmItem first = null;
        // сначала найдем по имеющемуся массиву
        int sz = data.size();
        // Skips leading separators so that first is the earliest record already shown.
        for (int i=0; i < sz; i++) {
            baseItem b = data.get(i);
            if (b instanceof mmItem) {
                first = (mmItem)b;
                break;
            }
        }

        // An empty list, or one holding only separators, gives no reference point, so nothing is
        // loaded.
        if (first == null) {
            return;
        }

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Goes on before the first record: an earlier date, or the same date with a lower psort.
            // Each record is inserted at index 0, so the new records keep ascending order ahead of
            // the existing list.
            Cursor cr = db.rawQuery("SELECT p.id,p.sum,p.cat_id,c.name as name,p.comment,p.src,p.dt,p.f_in,p.psort FROM pays p INNER JOIN cats c ON c.id=p.cat_id WHERE p.dt < ? OR ( p.dt == ? AND p.psort < ? ) ORDER by p.dt DESC, p.psort DESC, p.id DESC LIMIT ?", new String[]{first.getDttm(),first.getDttm(),String.valueOf(first.getPsort()),"100"});
            if (cr != null) {
                if (cr.moveToFirst()) {
                    do {
                        mmItem item = new mmItem(cr.getString(cr.getColumnIndex("id")),MainActivity.f2d(cr.getDouble(cr.getColumnIndex("sum"))),cr.getString(cr.getColumnIndex("cat_id")),cr.getString(cr.getColumnIndex("name")),cr.getString(cr.getColumnIndex("comment")),cr.getString(cr.getColumnIndex("src")),cr.getString(cr.getColumnIndex("dt")),cr.getInt(cr.getColumnIndex("f_in")) == 1 ? true : false, cr.getInt(cr.getColumnIndex("psort")));
                        data.add(0,item);
                    } while (cr.moveToNext());
                }
                cr.close();
            }

            // вставка датТайм-разделителей перед добавленными записями;
            // если прежний первый разделитель повторяет последнюю дату, удалить его
            mmdtItem p1 = null;
            // Only the newly inserted head of the list is processed. The loop stops at the old
            // first record, or at the first separator that was already there.
            sz = data.size();
            for (int i = 0; i < sz; i++) {
                baseItem b = data.get(i);
                if (b instanceof mmItem) {
                    if (((mmItem)b).getID().equals(first.getID())) {
                        break;
                    }
                    if (p1 == null || !p1.getDttm().equals(((mmItem)b).getDttm())) {
                        mmdtItem dm = new mmdtItem(((mmItem)b).getDttm());
                        data.add(i,dm);
                        p1 = dm;
                        sz++;
                        i++;
                    }
                }
                // Reaching an existing separator means the old part of the list has begun. If the
                // last new separator has the same date, the old one is removed so that the date
                // appears once. For example, with new records x(d1) and y(d2) ahead of an old
                // [S(d2), first], the result is [S(d1), x, S(d2), y, first].
                if (b instanceof mmdtItem) {
                    // если предыдущая была такая же, то удалить
                    if (p1 != null && p1.getDttm().equals(((mmdtItem)b).getDttm())) {
                        data.remove(i);
                    }
                    break;
                }
            }

            db.close();
        } catch (Exception ex) {}
    }

    // догрузить до 100 записей позже последней записи списка
    public void fill_data_bottom(ArrayList<baseItem> data) {
        // крайний mmItem -- последний
        mmItem last = null;

        // сначала найдем по имеющемуся массиву
        int sz = data.size();
        // The cast requires the last element to be an mmItem. Lists built by these fill methods
        // end with a record, because separators are only ever inserted before records.
        if (sz > 0) {
            // возьмем крайний
            last = (mmItem) data.get(sz - 1);
        }

        if (last == null) {
            return;
        }

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Takes later dates, or the same date with a higher psort. Rows arrive ascending and
            // are appended to the end.
            Cursor cr = db.rawQuery("SELECT p.id,p.sum,p.cat_id,c.name as name,p.comment,p.src,p.dt,p.f_in,p.psort FROM pays p INNER JOIN cats c ON c.id=p.cat_id WHERE p.dt > ? OR ( p.dt == ? AND p.psort > ? ) ORDER by p.dt ASC, p.psort ASC, p.id ASC LIMIT ?", new String[]{last.getDttm(),last.getDttm(),String.valueOf(last.getPsort()),"100"});
            if (cr != null) {
                if (cr.moveToFirst()) {
                    do {
                        mmItem item = new mmItem(cr.getString(cr.getColumnIndex("id")),MainActivity.f2d(cr.getDouble(cr.getColumnIndex("sum"))),cr.getString(cr.getColumnIndex("cat_id")),cr.getString(cr.getColumnIndex("name")),cr.getString(cr.getColumnIndex("comment")),cr.getString(cr.getColumnIndex("src")),cr.getString(cr.getColumnIndex("dt")),cr.getInt(cr.getColumnIndex("f_in")) == 1 ? true : false, cr.getInt(cr.getColumnIndex("psort")));
                        data.add(item);
                    } while (cr.moveToNext());
                }
                cr.close();
            }

            // вставка датТайм-разделителей среди добавленных записей
            mmdtItem p1 = new mmdtItem(last.getDttm());
            int sz1 = data.size();
            // sz begins at the old size, so only appended items are scanned. Each inserted
            // separator bumps both sz1 and sz to skip past it.
            for (; sz < sz1; sz++) {
                baseItem b = data.get(sz);
                if (b instanceof mmItem) {
                    if (((mmItem)b).getID().equals(last.getID())) {
                        break;
                    }
                    if (!p1.getDttm().equals(((mmItem)b).getDttm())) {
                        p1 = new mmdtItem(((mmItem)b).getDttm());
                        data.add(sz,p1);
                        sz1++;
                        sz++;
                    }
                }
            }

            db.close();
        } catch (Exception ex) {}
    }

    /**
     * Loads every record in a single pass. Rows arrive sorted by dt, so a separator can be emitted
     * as soon as the date changes, without a second loop. psort is not part of this ordering.
     */
    public void fill_data_old(ArrayList<baseItem> data) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // вставка датТайм-разделителей
            mmdtItem p1 = null;
            Cursor cr = db.rawQuery("SELECT p.id,p.sum,p.cat_id,c.name as name,p.comment,p.src,p.dt,p.f_in,p.psort FROM pays p INNER JOIN cats c ON c.id=p.cat_id ORDER by p.dt ASC, p.id ASC",null);
            if (cr != null) {
                if (cr.moveToFirst()) {
                    do {
                        mmItem item = new mmItem(cr.getString(cr.getColumnIndex("id")),MainActivity.f2d(cr.getDouble(cr.getColumnIndex("sum"))),cr.getString(cr.getColumnIndex("cat_id")), cr.getString(cr.getColumnIndex("name")), cr.getString(cr.getColumnIndex("comment")), cr.getString(cr.getColumnIndex("src")), cr.getString(cr.getColumnIndex("dt")), cr.getInt(cr.getColumnIndex("f_in")) == 1 ? true : false, cr.getInt(cr.getColumnIndex("psort")));
                        if (p1 == null || !p1.getDttm().equals(item.getDttm())) {
                            p1 = new mmdtItem(cr.getString(cr.getColumnIndex("dt")));
                            data.add(p1);
                        }
                        data.add(item);
                    } while (cr.moveToNext());
                }
                cr.close();
            }
            db.close();
        } catch (Exception ex) {}
    }

    /**
     * Copies the cat_langs rows whose language has the given code into cats, in cat_langs id
     * order. An unknown code inserts nothing, and cats has no uniqueness constraint, so each call
     * adds another full set. The returned value is -1 in every case.
     */
    public int init_lang(String code) {
        String s_sql[] = new String[]{"INSERT INTO cats (name,f_in,f_sort,lang_id) SELECT c.name,c.f_in,c.f_sort,c.lang_id FROM cat_langs c,langs l WHERE c.lang_id=l.id AND l.code=? ORDER BY c.id ASC"};

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            for (String sql : s_sql) {
                db.execSQL(sql, new String[]{code});
            }
        } catch (Exception ex) {}

        return -1;
    }

    /**
     * max() is an aggregate, so the cursor has one row even for a date with no records. The
     * default of 1 is kept only when the query throws.
     */
    public int get_max_psort_at_dt(String dt) {
        int r = 1;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cr = db.rawQuery("SELECT max(psort) FROM pays WHERE dt=?", new String[]{dt});
            if (cr.moveToFirst()) {
                r = cr.getInt(0);
            }
            cr.close();
            db.close();
        } catch (Exception ex) {}
        return r;
    }

    // возвращает значение для ключа, null если ключа нет, "" при ошибке
    public String get_v_by_k(String k) {

        String r = "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cr = db.rawQuery("SELECT v FROM conf WHERE k=?",new String[]{k});
            // A missing key returns null, and set_v_by_k relies on that null to choose INSERT over
            // UPDATE.
            if (cr.moveToFirst()) {
                r = cr.getString(0);
            } else {
                r = null;
            }
            cr.close();
            db.close();
        } catch (Exception ex) {
        }
        return r;
    }

    // получить id категории по имени и f_in
    // -1 если такой нет, -2 при ошибке
    public int get_cat_id_by_name(String cat_name, String fin) {
        int r = -1;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // fin arrives as a string. Because f_in has integer affinity, SQLite converts "1" or
            // "0" to a number before comparing. The name match uses the default binary collation,
            // so it is case-sensitive.
            Cursor cr = db.rawQuery("SELECT id FROM cats WHERE name=? AND f_in=?",new String[]{cat_name, fin});
            if (cr.moveToFirst()) {
                r = cr.getInt(0);
            } else {
                r = -1;
            }
            cr.close();
            db.close();
        } catch (Exception ex) {
            r = -2;
        }
        return r;
    }

    public void set_v_by_k(String k, String v) {
        try {
            // If the lookup fails it returns "" instead of null, which leads to the UPDATE branch;
            // for a key that is not stored, that UPDATE changes no rows.
            String old_v = get_v_by_k(k);
            SQLiteDatabase db = this.getWritableDatabase();
            // вставка, если ключа ещё нет, иначе обновление
            if (old_v == null) {
                db.execSQL("INSERT INTO conf (k,v) VALUES (?,?);",new String[]{k,v});
            } else {
                db.execSQL("UPDATE conf SET v=? WHERE k=?;",new String[]{v,k});
            }
            db.close();
        } catch (Exception ex) {}
    }

    // вернёт число записей, в которых упоминается данная cat_id
    public int get_count_refs_cat(String cat_id) {
        // count(*) always yields a row, so r is 0 or more after a successful query and stays -1
        // only when an exception occurs.
        int r = -1;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cr = db.rawQuery("SELECT count(*) as cnt FROM pays WHERE cat_id=?",new String[]{cat_id});
            if (cr.moveToFirst()) {
                r = cr.getInt(cr.getColumnIndex("cnt"));
            } else {
                r = 0;
            }
            cr.close();
            db.close();
        } catch (Exception ex) {}
        return r;
    }

    // добавит в массив категории с заданным f_in: id, имя, lang_id и признак id > 4
    public void fill_category_data(ArrayList<CategoryItem> rs, boolean f_in){
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // выбираем без учёта языка
            Cursor cr = db.query("cats",null," f_in=" +  (f_in ? "1" : "0"),null,null,null," name COLLATE NOCASE ASC");

            if (cr.moveToFirst()) {
                do {
                    // If init_lang filled an empty cats table, ids 1 to 4 are the four debt
                    // categories seeded first for that language. The last argument is therefore
                    // false for those four and true for every later category.
                    rs.add(new CategoryItem(cr.getString(cr.getColumnIndex("id")),cr.getString(cr.getColumnIndex("name")), cr.getString(cr.getColumnIndex("lang_id")),cr.getInt(cr.getColumnIndex("id")) > 4)   );
                } while (cr.moveToNext());
            }
            cr.close();
            db.close();
        }
        catch (Exception ex){

        }
    }

    // id первой записи начиная с даты, иначе самой последней записи
    public String calc_middle_id(Date dt) {
        String r = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The stored dt text is compared with the string from MainActivity.sdf_dt, so both
            // must use the same format for the range to be correct. The returned id suits
            // fill_data's last_id.
            Cursor cr = db.rawQuery("SELECT id FROM pays WHERE dt >= ? ORDER BY dt ASC, id ASC LIMIT 1",
                                    new String[]{MainActivity.sdf_dt.format(dt)});
            if (cr.moveToFirst()) {
                r = cr.getString(0);
            } else {
                // нет такой -- тогда возьмём самую последнюю запись
                cr.close();
                cr = db.rawQuery("SELECT id FROM pays ORDER BY dt DESC, id DESC LIMIT 1",null);
                if (cr.moveToFirst()) {
                    r = cr.getString(0);
                }
            }
            cr.close();
            db.close();
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }

        return r;
    }

    public void fill_srcs(List<String> st, String fin, String cat_id) {
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            // Lists the distinct sources for one category and flag, most used first, with ties in
            // alphabetical order. ORDER BY 2, 1 refers to the count and src columns by position.
            Cursor cr = db.rawQuery("SELECT src,count(*) FROM pays WHERE f_in=? AND cat_id=? GROUP BY src ORDER BY 2 DESC,1 ASC",
                                    new String[]{fin, cat_id});
            if (cr != null) {
                if (cr.moveToFirst()) {
                    do {
                        String src = cr.getString(0);
                        if (src == null || src.trim().length() <=0 ) {
                            // Inside a do-while, continue jumps to the while condition, so
                            // moveToNext still advances past the skipped null or blank source.
                            continue;
                        }
                        // Values are appended to whatever st already holds.
                        st.add(cr.getString(0));
                    } while (cr.moveToNext());
                }
                cr.close();
            }
            db.close();
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public void delete_cat(String item_id) {
        try {

            // The category's records are deleted before the category itself. Records left without
            // a category would drop out of every INNER JOIN query above.
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("pays", " cat_id=?",new String[]{item_id});
            db.delete("cats", " id=?",new String[]{item_id});
            db.close();
        } catch (Exception ex) {}
    }
}
