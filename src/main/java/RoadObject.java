import javax.microedition.lcdui.Image;

// este .java contem as operacoes e inicializacoes dos objetos que aparecem nas estradas
public class RoadObject
{
    /**
     * The sprite data picked depends only on the type code. Codes 11-14 load from the backview
     * folder and 21-24 from the frontview folder, so "bus" and "gazel" each have two views. Codes
     * not listed here load nothing, and the image and frame fields stay null.
     */
    public RoadObject(int p_count, short p_type) {
        count = p_count;
        columns = 0;
        type = p_type;
        String carType = "";
        // carType stays empty for codes outside 11-14 and 21-24, and it is only read by those
        // branches.
        if (type == 11) {
            carType = "gazel";
        } else if (type == 12) {
            carType = "bus";
        } else if (type == 13) {
            carType = "car1";
        } else if (type == 14) {
            carType = "car2";
        } else if (type == 21) {
            carType = "bus";
        } else if (type == 22) {
            carType = "audi";
        } else if (type == 23) {
            carType = "car9";
        } else if (type == 24) {
            carType = "gazel";
        }
        primaryValues = new int[p_count];
        secondaryValues = new int[p_count];
        tertiaryValues = new int[p_count];
        extraValues = new int[p_count];
        // Leaves the three value arrays all zero with length p_count; extraValues is zero from
        // creation.
        int i = 0;
        while (i < p_count) {
            primaryValues[i] = 0;
            secondaryValues[i] = 0;
            tertiaryValues[i] = 0;
            i++;
        }
        // Any failure below, such as a missing resource or a sheet with too few rows, is only
        // printed. The object is still built, with whatever fields were set before the failure.
        try {
            if (type == 1) {
                // If the image fails to load, the frame table is still read and image stays null.
                try {
                    image = Image.createImage("/images/data/image/common/objects/stolbi/2.png");
                } catch (Exception ex3) {
                }
                sheetData = RoadView.instance.loadShortTable("/images/data/image/common/objects/stolbi/2.bin");
                // The rows allocated here are replaced by references to sheetData rows, so editing
                // a frame edits the sheet. Frames 0 and 1 share sheet row 4.
                objectFrames = new short[7][4];
                objectFrames[0] = sheetData[4];
                objectFrames[1] = sheetData[4];
                objectFrames[2] = sheetData[3];
                objectFrames[3] = sheetData[3];
                objectFrames[4] = sheetData[2];
                objectFrames[5] = sheetData[1];
                objectFrames[6] = sheetData[0];
            } else if (type == 2) {
                image = Image.createImage("/images/data/image/common/objects/trees/2.png");
                sheetData = RoadView.instance.loadShortTable("/images/data/image/common/objects/trees/2.bin");
                objectFrames = new short[4][4];
                objectFrames[0] = sheetData[3];
                objectFrames[1] = sheetData[2];
                objectFrames[2] = sheetData[1];
                objectFrames[3] = sheetData[0];
            } else if (type == 3) {
                try {
                    image = Image.createImage("/images/data/image/common/objects/trees/elki.png");
                } catch (Exception ex2) {
                    System.out.println("here");
                }
                sheetData = RoadView.instance.loadShortTable("/images/data/image/common/objects/trees/elki.bin");
                objectFrames = new short[6][4];
                objectFrames[0] = sheetData[5];
                objectFrames[1] = sheetData[4];
                objectFrames[2] = sheetData[3];
                objectFrames[3] = sheetData[2];
                objectFrames[4] = sheetData[1];
                objectFrames[5] = sheetData[0];
            } else if (type == 5) {
                // Slots 0 and 1 both hold 3.png. The loop fills slot 2 with 2.png (4-2) and slot 3
                // with 1.png (4-3).
                objectImages = new Image[4];
                objectImages[0] = Image.createImage("/images/data/image/common/objects/dom/3.png");
                objectImages[1] = Image.createImage("/images/data/image/common/objects/dom/3.png");
                for (int j = 2; j < 4; j++) {
                    objectImages[j] = Image.createImage(new StringBuffer("/images/data/image/common/objects/dom/").append(4 - j).append(".png").toString());
                }
            } else if (type == 6) {
                image = Image.createImage("/images/data/image/common/objects/zabor/zabor.png");
                sheetData = RoadView.instance.loadShortTable("/images/data/image/common/objects/zabor/zabor.bin");
                objectFrames = new short[6][4];
                objectFrames[0] = sheetData[4];
                objectFrames[1] = sheetData[4];
                objectFrames[2] = sheetData[3];
                objectFrames[3] = sheetData[2];
                objectFrames[4] = sheetData[1];
                objectFrames[5] = sheetData[0];
            } else if (type == 7) {
                image = Image.createImage("/images/data/image/common/objects/stolbi/1.png");
                sheetData = RoadView.instance.loadShortTable("/images/data/image/common/objects/stolbi/1.bin");
                // Odd sheet rows fill frames 0-5 and even rows fill frames 6-11, both from the end
                // of the sheet. For example, row 11 goes to frame 0 and row 10 to frame 6.
                objectFrames = new short[12][4];
                objectFrames[0] = sheetData[11];
                objectFrames[6] = sheetData[10];
                objectFrames[1] = sheetData[9];
                objectFrames[7] = sheetData[8];
                objectFrames[2] = sheetData[7];
                objectFrames[8] = sheetData[6];
                objectFrames[3] = sheetData[5];
                objectFrames[9] = sheetData[4];
                objectFrames[4] = sheetData[3];
                objectFrames[10] = sheetData[2];
                objectFrames[5] = sheetData[1];
                objectFrames[11] = sheetData[0];
                // This replaces a table shared through RoadView.instance each time a type 7 object
                // is built; it has six pairs.
                RoadView.instance.offsetTable = new short[][] { { 10, 5 }, { 8, 4 }, { 6, 4 }, { 4, 2 }, { 3, 2 }, { 1, 1 } };
            } else if (type == 8) {
                image = Image.createImage("/images/data/image/common/finish2/finish.png");
                sheetData = RoadView.instance.loadShortTable("/images/data/image/common/finish2/finish.bin");
                objectFrames = new short[5][4];
                objectFrames[0] = sheetData[0];
                objectFrames[1] = sheetData[0];
                objectFrames[2] = sheetData[1];
                objectFrames[3] = sheetData[2];
                objectFrames[4] = sheetData[3];
            } else if (type == 9) {
                image = Image.createImage("/images/data/image/common/objects/ogragdenie/ogragdenie.png");
                sheetData = RoadView.instance.loadShortTable("/images/data/image/common/objects/ogragdenie/ogragdenie.bin");
                objectFrames = new short[6][4];
                objectFrames[0] = sheetData[0];
                objectFrames[1] = sheetData[0];
                objectFrames[2] = sheetData[1];
                objectFrames[3] = sheetData[2];
                objectFrames[4] = sheetData[3];
                objectFrames[5] = sheetData[4];
            } else if (type == 10) {
                image = Image.createImage("/images/data/image/common/objects/trees/1.png");
                sheetData = RoadView.instance.loadShortTable("/images/data/image/common/objects/trees/1.bin");
                objectFrames = new short[6][4];
                objectFrames[0] = sheetData[4];
                objectFrames[1] = sheetData[4];
                objectFrames[2] = sheetData[3];
                objectFrames[3] = sheetData[2];
                objectFrames[4] = sheetData[1];
                objectFrames[5] = sheetData[0];
            }
            // The sheet must have at least 9 rows. objectFrames uses rows 8,8,7,6,3,0 and
            // objectFrames2 uses rows 3,0,1,4,2,5, so rows 0 and 3 appear in both. A failure here
            // is swallowed, which may leave the two frame tables only partly filled.
            if (type == 11 || type == 12 || type == 13 || type == 14) {
                try {
                    image = Image.createImage(new StringBuffer("/images/data/image/cars/backview/").append(carType).append(".png").toString());

                    sheetData = RoadView.instance.loadShortTable(new StringBuffer("/images/data/image/cars/backview/").append(carType).append(".bin").toString());

                    objectFrames = new short[6][4];
                    objectFrames2 = new short[6][4];
                    objectFrames[0] = sheetData[8];
                    objectFrames[1] = sheetData[8];
                    objectFrames[2] = sheetData[7];
                    objectFrames[3] = sheetData[6];
                    objectFrames[4] = sheetData[3];
                    objectFrames[5] = sheetData[0];
                    objectFrames2[0] = sheetData[3];
                    objectFrames2[1] = sheetData[0];
                    objectFrames2[2] = sheetData[1];
                    objectFrames2[3] = sheetData[4];
                    objectFrames2[4] = sheetData[2];
                    objectFrames2[5] = sheetData[5];
                } catch (Exception ex2) {
                }
            } else if (type == 21 || type == 22 || type == 23 || type == 24) {
                image = Image.createImage(new StringBuffer("/images/data/image/cars/frontview/").append(carType).append(".png").toString());
                // Front views use the sheet rows as they are, in file order, with no reordering.
                objectFrames = RoadView.instance.loadShortTable(new StringBuffer("/images/data/image/cars/frontview/").append(carType).append(".bin").toString());

            } else if (type == 31) {
                // Only the frame data follows Game.carIndex; no image is loaded, so image stays
                // null for type 31.
                sheetData = RoadView.instance.loadShortTable(new StringBuffer("/images/data/image/cars/backview/car").append(Game.carIndex).append(".bin").toString());

                objectFrames = new short[6][4];
                objectFrames2 = new short[6][4];
                objectFrames[0] = sheetData[8];
                objectFrames[1] = sheetData[8];
                objectFrames[2] = sheetData[7];
                objectFrames[3] = sheetData[6];
                objectFrames[4] = sheetData[3];
                objectFrames[5] = sheetData[0];
                objectFrames2[0] = sheetData[3];
                objectFrames2[1] = sheetData[0];
                objectFrames2[2] = sheetData[1];
                objectFrames2[3] = sheetData[4];
                objectFrames2[4] = sheetData[2];
                objectFrames2[5] = sheetData[5];
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }

    // Retorna o valor primário em índice (ou -1 se fora do limite)
    public final int getPrimary(int p_index) {
        // Only the upper bound is checked, so a negative index throws. A stored value of -1 reads
        // the same as an out-of-range index.
        if (p_index < count) {
            return primaryValues[p_index];
        }
        return -1;
    }

    // Retorna o valor secundário em índice (ou -1 se fora do limite)
    public final int getSecondary(int p_index) {
        if (p_index < count) {
            return secondaryValues[p_index];
        }
        return -1;
    }

    // Retorna o valor terciário em índice (ou -1 se fora do limite)
    public final int getTertiary(int p_index) {
        if (p_index < count) {
            return tertiaryValues[p_index];
        }
        return -1;
    }

    // Retorna a célula da tabela do objeto no índice e na coluna dados (ou -1 se a coluna estiver fora do limite)
    public final int getCell(int p_index, int column) {
        // Only the column is checked. The constructor sets columns to 0, so this returns -1 until
        // columns is set. After that, allocateTable must have run, or table is null.
        if (column < columns) {
            return table[p_index][column];
        }
        return -1;
    }

    // Define o valor primário de um índice (se dentro do limite)
    public final void setPrimary(int p_index, int value) {
        // An index at or above count is ignored silently.
        if (p_index < count) {
            primaryValues[p_index] = value;
        }
    }

    // Define o valor secundário de um índice (se dentro do limite)
    public final void setSecondary(int p_index, int value) {
        if (p_index < count) {
            secondaryValues[p_index] = value;
        }
    }

    // Define o valor terciário de um índice (se dentro do limite)
    public final void setTertiary(int p_index, int value) {
        if (p_index < count) {
            tertiaryValues[p_index] = value;
        }
    }

    // Reserva espaço para a tabela de células (se o número de colunas for não-zero)
    public final void allocateTable() {
        // Calling this again replaces the table and drops every stored cell value.
        if (columns != 0) {
            table = new int[count][columns];
        }
    }

    // Preenche a célula do índice e da coluna dados com value (se a coluna estiver dentro do limite)
    public final void setCell(int p_index, int column, int value) {
        if (column < columns) {
            table[p_index][column] = value;
        }
    }

    // Preenche o valor extra de um índice
    public final void setExtra(int p_index, int value) {
        // There is no bounds check here, unlike the other setters, so an index outside 0..count-1
        // throws.
        extraValues[p_index] = value;
    }

    // Retorna o valor extra do índice
    public final int getExtra(int p_index) {
        return extraValues[p_index];
    }

    public short type;
    public int count;
    public int columns;
    public int primaryValues[];
    public int secondaryValues[];
    public int tertiaryValues[];
    public int extraValues[];
    public int table[][];
    public int reserved[];
    public short sheetData[][];
    public short objectFrames[][];
    public short objectFrames2[][];
    public Image image;
    public Image objectImages[];


}
