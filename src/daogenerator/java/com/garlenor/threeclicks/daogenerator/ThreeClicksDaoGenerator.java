/*
 * Declares the database schema and writes its greenDAO classes into the folder given as the first
 * argument. Four entities are added to one schema, each with a generated id: Note, Survey_answer,
 * Files_list_element and Event. The folder is created first, and then one generateAll call writes
 * every class from the finished schema.
 */
package com.garlenor.threeclicks.daogenerator;

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Schema;

import java.io.File;

/**
 * Schema of the app's database. The build runs it with greenDAO's generator, which writes the
 * model classes of package com.garlenor.threeclicks.daogenerator.model into the folder given as
 * the first argument.
 */
public class ThreeClicksDaoGenerator {

    public static void main(String[] args) throws Exception {
        // Schema version 2, and the package of the generated classes, which the app imports as
        // daogenerator.model.
        Schema schema = new Schema(2, "com.garlenor.threeclicks.daogenerator.model");

        Entity note = schema.addEntity("Note");
        note.addIdProperty();
        note.addIntProperty("question_answer");

        Entity surveyAnswer = schema.addEntity("Survey_answer");
        surveyAnswer.addIdProperty();
        // The note is referenced by a plain long column; the schema declares no relation between
        // entities.
        surveyAnswer.addLongProperty("note_id").notNull();
        surveyAnswer.addIntProperty("answer_id").notNull();
        surveyAnswer.addStringProperty("text");
        surveyAnswer.addIntProperty("result").notNull();

        Entity filesListElement = schema.addEntity("Files_list_element");
        filesListElement.addIdProperty();
        // Holds 0, 1 or 2, as FilesListFileHandler sets them: not downloaded, finished, in
        // progress.
        filesListElement.addIntProperty("downloading_status").notNull();

        Entity event = schema.addEntity("Event");
        event.addIdProperty();
        event.addStringProperty("type").notNull();
        event.addLongProperty("item_id").notNull();
        event.addLongProperty("timestamp").notNull();
        // Left nullable because EventLogger passes null here for open and click events and a value
        // only for close events.
        event.addLongProperty("open_timestamp");

        // Without a first argument this throws an index exception before anything is written.
        new File(args[0]).mkdirs();
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
